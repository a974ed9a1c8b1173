// Stand-in for the restaurant's back-office server (setting `serverip`): HTTP on 4546 (sync, admin queries,
// returnable products, casino guests, unregister) and the KDS push socket on 8085. Its data is its own SQLite
// file; a new one gets the app's whole schema (read from App.sqlitecheck's declaration) with the back office's
// `modo` column on each table, and the seed stubs/helyiszerver.sql. The MySQL-only statements the app sends are run
// in their SQLite form. Start: see README.
package hu.ixsavan.ixsavan.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import hu.ixsavan.ixsavan.App
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.sql.Connection
import java.sql.DriverManager
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class helyiszerver(val dbfajl: File, val seed: File = File("stubs/helyiszerver.sql"),
                   val httpport: Int = 4546, val kdsport: Int = 8085, val appforras: File = File("src/main/java/hu/ixsavan/ixsavan/App.kt")) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private lateinit var db: Connection
    private var http: HttpServer? = null
    private var kds: ServerSocket? = null
    private val kdskliensek = CopyOnWriteArrayList<kdskliens>()
    private val nevminta = Regex("[A-Za-z0-9_]+")
    // a feltöltött szöveges értékek közül a kanonikus számok számként kerülnek be (mint MySQL-ben az összevetésnél)
    private val szamminta = Regex("-?(0|[1-9][0-9]{0,17})(\\.[0-9]+)?")
    private fun szamkent(s: String?): Any? = if (s != null && szamminta.matches(s)) s.toLongOrNull() ?: s.toDouble() else s

    fun indit(): helyiszerver {
        val uj = !dbfajl.exists() || dbfajl.length() == 0L
        db = DriverManager.getConnection("jdbc:sqlite:" + dbfajl.path)
        org.sqlite.Function.create(db, "CONCAT", object : org.sqlite.Function() {
            // A null argument adds nothing here, unlike MySQL's CONCAT, which returns NULL when
            // any argument is NULL.
            override fun xFunc() = result((0 until args()).joinToString("") { value_text(it) ?: "" })
        })
        org.sqlite.Function.create(db, "NOW", object : org.sqlite.Function() {
            // The time is read anew on every call, unlike MySQL's NOW(), which stays constant for
            // the whole statement.
            override fun xFunc() = result(java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        })
        exec("CREATE TABLE IF NOT EXISTS szerver_modositas (mid INTEGER PRIMARY KEY AUTOINCREMENT, tabla TEXT, id, gepid INTEGER, tipus INTEGER)")
        exec("CREATE TABLE IF NOT EXISTS szerver_aktgep (gepid INTEGER)")
        exec("CREATE TABLE IF NOT EXISTS szerver_gep (gepid INTEGER PRIMARY KEY, aktuser TEXT, utolso TEXT, torolve INTEGER DEFAULT 0)")
        exec("CREATE TABLE IF NOT EXISTS szerver_termekvissza (munkanapid INTEGER, termekid INTEGER, termeknev TEXT, maxdarab INTEGER)")
        if (uj) {
            // every back-office table also holds `modo` (the machine that wrote the row last): the app's writes through the
            // server set it (szamlastornomunka.update, kds.kdsiras), its readers of server rows leave it out (asztalfeltolt)
            for ((t, m) in appsema()) exec("CREATE TABLE \"$t\" (" + (if (m.any { it.first == "modo" }) m else m + Pair("modo", "varchar(10)")).mapIndexed { i, (nev, tipus) -> "\"$nev\" $tipus" + (if (i == 0) " PRIMARY KEY" else "") }.joinToString(",") + ")")
            seed.readText(Charsets.UTF_8).split(Regex(";\\s*\\n")).map { s -> s.lines().filter { !it.trim().startsWith("--") }.joinToString("\n").trim() }
                .filter { it.isNotEmpty() }.forEach { exec(it) }
            for (t in adattablak()) {
                figyel(t)
                exec("INSERT INTO szerver_modositas (tabla, id, gepid, tipus) SELECT '$t', \"${idoszlop(t)}\", 0, 0 FROM \"$t\"")
            }
        }
        aktgep(0)
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", httpport), 0)
        h.createContext("/") { x -> try { kezel(x) } catch (e: Exception) { System.err.println("helyiszerver ${x.requestURI.path}: $e"); valasz(x, 500, e.toString()) } }
        h.start()
        http = h
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress("127.0.0.1", kdsport))
        kds = s
        Thread({ while (!s.isClosed) try { kdskliens(s.accept()).also { kdskliensek.add(it) }.start() } catch (_: Exception) {} },
            "helyiszerver-kds").apply { isDaemon = true; start() }
        return this
    }

    fun leallit() {
        http?.stop(0)
        kds?.close()
        kdskliensek.forEach { it.zar() }
        db.close()
    }

    private fun exec(sql: String, vararg p: Any?): Int = db.prepareStatement(sql).use { st ->
        p.forEachIndexed { i, v -> st.setObject(i + 1, v) }
        if (st.execute()) 0 else st.updateCount
    }

    private fun query(sql: String, vararg p: Any?): List<Map<String, String?>> = db.prepareStatement(sql).use { st ->
        p.forEachIndexed { i, v -> st.setObject(i + 1, v) }
        val l = ArrayList<Map<String, String?>>()
        if (st.execute()) st.resultSet.use { rs ->
            val md = rs.metaData
            while (rs.next()) l.add((1..md.columnCount).associate { md.getColumnLabel(it) to rs.getString(it) })
        }
        l
    }

    // a kassza saját sémája, ahogy App.sqlitecheck létrehozza: gettablak() táblái, mindegyik a tablamezok[i] listájával
    // (név,típus; az első a kulcs), a kassza forrásából olvasva, hogy ne legyen két példányban leírva
    private fun appsema(): List<Pair<String, List<Pair<String, String>>>> {
        val forras = appforras.readText(Charsets.UTF_8)
        val tablak = Regex("\"([a-z_0-9]+)\"").findAll(Regex("fun gettablak\\(\\)[^(]*\\(([^)]*)\\)").find(forras)!!.groupValues[1]).map { it.groupValues[1] }.toList()
        val mezok = Regex("tablamezok\\[(\\d+)]\\.add\\(\"([^\",]+),([^\"]+)\"\\)").findAll(forras).groupBy({ it.groupValues[1].toInt() }, { Pair(it.groupValues[2], it.groupValues[3]) })
        return tablak.mapIndexed { i, t -> Pair(t, mezok[i]!!) }
    }

    private fun beallitas(nev: String) = query("SELECT ertek FROM szerver_beallitas WHERE nev = ?", nev).firstOrNull()?.get("ertek") ?: ""
    private fun adattablak() = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'szerver_%' AND name NOT LIKE 'sqlite_%'").map { it["name"]!! }
    private fun oszlopok(t: String) = query("PRAGMA table_info(\"$t\")").map { it["name"]!! }
    private fun idoszlop(t: String) = oszlopok(t).first()
    private fun aktgep(gepid: Long) { exec("DELETE FROM szerver_aktgep"); exec("INSERT INTO szerver_aktgep VALUES (?)", gepid) }

    // minden írás naplózva: a letöltés a napló mid-jei szerint halad
    private fun figyel(t: String) {
        val id = idoszlop(t)
        for ((nev, esemeny, sor, tipus) in listOf(listOf("i", "INSERT", "NEW", "0"), listOf("u", "UPDATE", "NEW", "0"), listOf("d", "DELETE", "OLD", "1")))
            exec("CREATE TRIGGER IF NOT EXISTS \"szm_${t}_$nev\" AFTER $esemeny ON \"$t\" BEGIN INSERT INTO szerver_modositas (tabla, id, gepid, tipus) " +
                    "VALUES ('$t', $sor.\"$id\", (SELECT gepid FROM szerver_aktgep), $tipus); END")
    }

    private fun valasz(x: HttpExchange, kod: Int, szoveg: String) {
        val b = szoveg.toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(kod, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    @Synchronized
    private fun kezel(x: HttpExchange) {
        val ut = x.requestURI.path.trim('/').split('/')
        val torzs = x.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        val gepid = ut.getOrNull(1)?.toLongOrNull() ?: 0L
        val kulcsos = ut[0] in setOf("gepcheck", "szinkronfel", "szinkronle", "adminlekerdezes", "adminiras", "idozitettaktival")
        if (kulcsos && x.requestHeaders.getFirst("apikey") != beallitas("apikey")) return valasz(x, 401, "apikey")
        val v: Any = when (ut[0]) {
            "gepcheck" -> gepcheck(gepid, JsonParser.parseString(torzs).asJsonObject)
            "szinkronfel" -> szinkronfel(JsonParser.parseString(torzs).asJsonObject)
            "szinkronle" -> szinkronle(gepid, ut.getOrNull(2)?.toLongOrNull() ?: 0L, JsonParser.parseString(torzs).asJsonObject)
            "adminlekerdezes" -> adminlekerdezes(JsonParser.parseString(torzs).asJsonObject)
            "adminiras" -> adminiras(JsonParser.parseString(torzs).asJsonObject)
            "idozitettaktival" -> mapOf("aktivalt" to idozitettaktival())
            "termekvissza" -> termekvissza(false)
            "termekvisszaelozo" -> termekvissza(true)
            "termekvisszamentes" -> return valasz(x, 200, termekvisszamentes(JsonParser.parseString(torzs).asJsonObject))
            "kaszinovendegek" -> if (torzs.trim() != beallitas("apikey")) return valasz(x, 401, "apikey")
                                 else query("SELECT * FROM szerver_kaszinovendeg")
            "kaszinokepek" -> kaszinokepek(JsonParser.parseString(torzs).asJsonObject) ?: return valasz(x, 401, "apikey")
            "unregister" -> { exec("UPDATE szerver_gep SET torolve = 1 WHERE gepid = ?", gepid); return valasz(x, 200, "1") }
            else -> return valasz(x, 404, "")
        }
        valasz(x, 200, gson.toJson(v))
    }

    private fun gepcheck(gepid: Long, k: JsonObject): Map<String, Any?> {
        val aktuser = if (k.get("aktuser")?.isJsonNull == false) k.get("aktuser").asString else null
        exec("INSERT OR IGNORE INTO szerver_gep (gepid) VALUES (?)", gepid)
        exec("UPDATE szerver_gep SET aktuser = ?, utolso = datetime('now', 'localtime') WHERE gepid = ?", aktuser, gepid)
        return mapOf(
            "maxmodos" to (query("SELECT IFNULL(MAX(mid), 0) AS m FROM szerver_modositas").first()["m"]?.toLong() ?: 0L),
            "mydb" to beallitas("mydb"), "serverversion" to beallitas("verzio"),
            "torolve" to (query("SELECT torolve FROM szerver_gep WHERE gepid = ?", gepid).first()["torolve"]?.toInt() ?: 0),
            "mygepszam" to (query("SELECT COUNT(*) AS n FROM szerver_gep WHERE torolve = 0").first()["n"]?.toLong() ?: 0L),
            "ujratoltes" to 0)
    }

    // instantszinkrontype: a sorok értékei Base64 UTF-8-ban
    private fun szinkronfel(k: JsonObject): List<Map<String, String>> {
        val gepid = k.get("gep_id").asLong
        val idek = LinkedHashMap<String, Pair<String, MutableList<String>>>()
        db.autoCommit = false
        try {
            aktgep(gepid)
            for (s in k.getAsJsonArray("sorok").map { it.asJsonObject }) {
                val t = s.get("tablanev").asString
                val idm = s.get("tablaid").asString
                val ertekek = s.getAsJsonArray("adatok").map { it.asJsonObject }
                    .associate { it.get("mezonev").asString to String(Base64.getDecoder().decode(it.get("mezoertek").asString), Charsets.UTF_8) }
                require((ertekek.keys + t + idm).all { nevminta.matches(it) }) { "név: $t" }
                if (t !in adattablak()) { exec("CREATE TABLE \"$t\" (\"$idm\" PRIMARY KEY)"); figyel(t) }
                val van = oszlopok(t)
                for (m in ertekek.keys) if (m !in van) exec("ALTER TABLE \"$t\" ADD COLUMN \"$m\"")
                val m = ertekek.keys.toList()
                exec("INSERT OR REPLACE INTO \"$t\" (" + m.joinToString(",") { "\"$it\"" } + ") VALUES (" + m.joinToString(",") { "?" } + ")",
                    *m.map { szamkent(ertekek[it]) }.toTypedArray())
                idek.getOrPut(t) { Pair(idm, ArrayList()) }.second.add(ertekek[idm] ?: "")
            }
            db.commit()
        } catch (e: Exception) { db.rollback(); throw e } finally { aktgep(0); db.autoCommit = true }
        return idek.map { (t, p) -> mapOf("tablanev" to t, "tablaid" to p.first, "idek" to p.second.joinToString(",")) }
    }

    // szinkrontablatype: a kért táblák és oszlopaik; válasz: szinkronadatok lista a modositas óta
    private fun szinkronle(gepid: Long, modositas: Long, k: JsonObject): List<Map<String, Any?>> {
        val kert = k.getAsJsonArray("tablak").map { it.asJsonObject }
            .associate { it.get("tablanev").asString to it.get("mezonevek").asString.split(',').toSet() }
            .filterKeys { it in adattablak() }
        if (kert.isEmpty()) return emptyList()
        val elso = k.get("elsoszinkron")?.asInt ?: 0
        val naplo = query("SELECT tabla, id, MAX(mid) AS mid, tipus FROM szerver_modositas WHERE mid > ? AND (gepid <> ? OR ? = 1) " +
                "AND tabla IN (" + kert.keys.joinToString(",") { "?" } + ") GROUP BY tabla, id ORDER BY mid LIMIT 500",
            modositas, gepid, elso, *kert.keys.toTypedArray())
        return naplo.map { n ->
            val t = n["tabla"]!!
            val idm = idoszlop(t)
            val sor = query("SELECT * FROM \"$t\" WHERE \"$idm\" = ?", n["id"]).firstOrNull()
            val adatok = sor?.filterKeys { it in kert[t]!! } ?: mapOf(idm to n["id"])
            mapOf("mid" to n["mid"]!!.toLong(), "tablanev" to t, "tablaid" to idm, "tablamezok" to adatok.keys.joinToString(","),
                "adatok" to adatok, "tipus" to if (sor == null) 1 else 0)
        }
    }

    private fun adminlekerdezes(k: JsonObject): Map<String, Any?> {
        var sql = ""
        return try {
            aktgep(0)
            mapOf("eredmenyek" to k.getAsJsonArray("utasitasok").map { it.asJsonObject }.map { u ->
                sql = sqlitera(u.get("sql").asString)
                if (u.get("lekerdezes").asBoolean) query(sql).map { sor -> sor.mapValues { taroltalak(it.value) } } else { exec(sql); emptyList() }
            })
        } catch (e: Exception) {
            System.err.println("helyiszerver adminlekerdezes: ${e.message}\n    $sql")
            mapOf("hiba" to (e.message ?: e.toString()))
        }
    }

    // A kassza a lekérdezett szöveget abban az alakban várja, ahogy a saját adatbázisa tárolja (App.ekezetconvert_vissza,
    // ahogy a letöltött szinkronsorokat írja), és App.ekezetconvert-tel olvassa.
    private fun taroltalak(s: String?) = s?.let { App.ekezetconvert_vissza(it) }

    // az írások paraméterei közül a kassza tárolt alakjában érkező (a lekérdezésből visszaírt) szöveg a szerver alakjába kerül
    private fun szerveralak(s: String) = App.ekezetconvert(s).takeIf { App.ekezetconvert_vissza(it) == s } ?: s

    // A kassza a szerverforráson MySQL-nyelvjárást küld (adatforras: temptabla, droptemp, kisbetu; a napi zárás
    // többtáblás UPDATE-je); itt SQLite fut.
    private fun sqlitera(sql: String): String {
        Regex("(?is)\\s*CREATE TEMPORARY TABLE (\\w+) .*?\\((\\s*SELECT\\b.*)\\)\\s*").matchEntire(sql)?.let { return "CREATE TEMP TABLE ${it.groupValues[1]} AS ${it.groupValues[2]}" }
        Regex("(?is)\\s*DROP TEMPORARY TABLE IF EXISTS (\\w+)\\s*").matchEntire(sql)?.let { return "DROP TABLE IF EXISTS temp.${it.groupValues[1]}" }
        // UPDATE t LEFT JOIN (...) a ON f SET x = k, ...: minden értékadás a t sorához illő (legfeljebb egy) a-soron számol
        Regex("(?is)\\s*UPDATE (\\w+) LEFT JOIN\\s*(\\(.*\\)) (\\w+) ON (.*?) SET (.*)").matchEntire(sql)?.let { m ->
            val (t, al, a, f, ertekadasok) = m.destructured
            var melyseg = 0
            val reszek = ertekadasok.split(",").fold(ArrayList<String>()) { l, d ->
                if (melyseg > 0) l[l.size - 1] += ",$d" else l.add(d)
                melyseg += d.count { it == '(' } - d.count { it == ')' }
                l
            }
            return "UPDATE $t SET " + reszek.joinToString(", ") { r ->
                "${r.substringBefore('=').trim()} = (SELECT ${r.substringAfter('=')} FROM (SELECT 1) LEFT JOIN $al $a ON $f)"
            }
        }
        // MySQL's convert(cast(convert(x using latin1) as binary) using utf8) re-reads x's latin1
        // bytes as UTF-8. Here the whole wrapper is replaced by x, so the text comes back
        // unchanged.
        return sql.replace(Regex("(?i)convert\\(cast\\(convert\\((.*?) using latin1\\) as binary\\) using utf8\\)"), "$1")
    }

    // @p0, @p1 ... paraméterek sorrendben
    private fun adminiras(k: JsonObject): Map<String, Any?> {
        db.autoCommit = false
        try {
            aktgep(0)
            for (u in k.getAsJsonArray("utasitasok").map { it.asJsonObject }) {
                val p = u.getAsJsonArray("parameterek").map { if (it.isJsonNull) null else szerveralak(it.asString) }
                val sorrend = Regex("@p(\\d+)").findAll(u.get("sql").asString).map { p[it.groupValues[1].toInt()] }.toList()
                exec(u.get("sql").asString.replace(Regex("@p\\d+"), "?"), *sorrend.toTypedArray())
            }
            db.commit()
        } catch (e: Exception) { db.rollback(); throw e } finally { db.autoCommit = true }
        return mapOf("ok" to 1)
    }

    // a lejárt időzített rendelések kiadása (status 3 -> NULL), mint a kassza helyi módja
    private fun idozitettaktival(): List<Long> {
        if ("asztal_rendeles" !in adattablak()) return emptyList()
        val felt = "datetime(kezdoido, '-' || CAST(IFNULL(mennyiido, 0) AS INTEGER) || ' minutes') < datetime('now', 'localtime')"
        aktgep(0)
        return query("SELECT asztalrendelesid FROM asztal_rendeles WHERE status = 3 AND $felt").map { it["asztalrendelesid"]!!.toLong() }
            .filter { exec("UPDATE asztal_rendeles SET status = NULL, mennyiido = 0 WHERE asztalrendelesid = ? AND status = 3", it) > 0 }
    }

    // a legutóbb mentett munkanap visszaszámlálós termékei: maradék (eladottakkal csökkentve) vagy a mentett darab
    private fun termekvissza(elozo: Boolean): List<Map<String, Any>> {
        val mn = query("SELECT MAX(munkanapid) AS m FROM szerver_termekvissza").first()["m"]?.toLong() ?: return emptyList()
        val eladott = "rendeles" in adattablak() && "asztal_rendeles" in adattablak() && !elozo
        return query("SELECT termekid, maxdarab FROM szerver_termekvissza WHERE munkanapid = ?", mn).map { r ->
            val id = r["termekid"]!!.toLong()
            val el = if (!eladott) 0.0 else query("SELECT IFNULL(SUM(termek_db), 0) AS db FROM rendeles JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id " +
                    "WHERE termek_id = ? AND munkanap_id = ? AND storno_id IS NULL", id, mn).first()["db"]!!.toDouble()
            mapOf("termekid" to id, "termekvisszadarab" to maxOf(0, r["maxdarab"]!!.toInt() - el.toInt()))
        }
    }

    private fun termekvisszamentes(k: JsonObject): String {
        val mn = k.get("munkanapid").asLong
        exec("DELETE FROM szerver_termekvissza WHERE munkanapid = ?", mn)
        for (v in k.getAsJsonArray("visszatermeklist").map { it.asJsonObject })
            exec("INSERT INTO szerver_termekvissza VALUES (?, ?, ?, ?)", mn, v.get("termekid").asLong, v.get("termeknev").asString, v.get("maxdarab").asInt)
        return "1"
    }

    private fun kaszinokepek(k: JsonObject): List<Map<String, String?>>? {
        if (k.get("apikey")?.asString != beallitas("apikey")) return null
        return k.getAsJsonArray("linkek").map { it.asString }.flatMap { query("SELECT keplink, kep FROM szerver_kaszinokep WHERE keplink = ?", it) }
    }

    // KDS: JSON sorok; belep -> belepve/elutasitva, ping -> pong, jelez -> frissit a többi belépett gépnek
    private inner class kdskliens(val s: Socket) : Thread("helyiszerver-kds-kliens") {
        @Volatile var belepve = false
        private val iro = s.getOutputStream().bufferedWriter(Charsets.UTF_8)
        init { isDaemon = true }

        fun kuld(o: JsonObject) = synchronized(iro) { try { iro.write(o.toString() + "\n"); iro.flush() } catch (_: Exception) { zar() } }
        fun zar() { kdskliensek.remove(this); try { s.close() } catch (_: Exception) {} }

        override fun run() {
            try {
                s.getInputStream().bufferedReader(Charsets.UTF_8).use { r ->
                    while (true) {
                        val u = try { JsonParser.parseString(r.readLine() ?: break).asJsonObject } catch (_: Exception) { continue }
                        when (u.get("tipus")?.asString) {
                            "belep" -> {
                                belepve = u.get("apikey")?.asString == synchronized(this@helyiszerver) { beallitas("apikey") }
                                kuld(JsonObject().apply { addProperty("tipus", if (belepve) "belepve" else "elutasitva") })
                                if (!belepve) break
                            }
                            "ping" -> kuld(JsonObject().apply { addProperty("tipus", "pong") })
                            "jelez" -> if (belepve) {
                                val f = JsonObject().apply { addProperty("tipus", "frissit"); add("asztalrendelesek", u.get("asztalrendelesek")) }
                                kdskliensek.filter { it !== this && it.belepve }.forEach { it.kuld(f) }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally { zar() }
        }
    }
}

/** Önálló futtatás: helyiszerver [adatbázisfájl] [seed] */
fun main(args: Array<String>) {
    val sz = helyiszerver(File(args.getOrElse(0) { "target/helyiszerver.db" }), File(args.getOrElse(1) { "stubs/helyiszerver.sql" })).indit()
    println("helyiszerver: http 127.0.0.1:${sz.httpport}, kds ${sz.kdsport}, adatok: ${sz.dbfajl}")
    Thread.currentThread().join()
}
