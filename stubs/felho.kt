// Stand-in for the vendor's cloud (licence and sign-in service) that the app reaches at globals.felhocim()
// (setting `felhocim`, e.g. http://127.0.0.1:8089/). Registration is always refused: serialcheck answers
// serialetteremid -1. The other calls the app makes are answered from its own JSON data file (rewritten after each
// change): server time (app20/curtime.php), remote-wipe check and acknowledgement (ixsavan30/geptorles.php,
// regtorles.php), VIP balance (pos30/vipegyenleg3.php) and VIP transactions (pos30/viptranzakcio3.php,
// v30/viptranspay3.php, v30/viptransdata3.php). A transaction's items and VAT split are those it was given, else those
// of its order in the back-office stand-in's data (helyiadat, its SQLite file: stubs/helyiszerver.kt), which holds
// the restaurant's orders. Start: see README ("Stand-ins").
package hu.ixsavan.ixsavan.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.DriverManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Data: {"torlendo": [apikey, ...], "torolt": [...], "vip": {"<vipid>": {"egyenleg": 0, ...}}, "tranzakciok": [...]} */
class felho(val adatfajl: File, val port: Int = 8089, val helyiadat: File? = null) {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private var http: HttpServer? = null
    val adat: JsonObject = JsonParser.parseString(if (adatfajl.exists()) adatfajl.readText() else alapadat).asJsonObject

    init {
        for (k in listOf("torlendo", "torolt", "tranzakciok")) if (!adat.has(k)) adat.add(k, JsonArray())
        if (!adat.has("vip")) adat.add("vip", JsonObject())
    }

    fun indit(): felho {
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        h.createContext("/") { x -> kezel(x) }
        h.start()
        http = h
        return this
    }

    fun leallit() { http?.stop(0) }

    private fun ment() = adatfajl.writeText(gson.toJson(adat))
    private fun most() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** One call's answer; null: unknown call (404). */
    @Synchronized
    fun valasz(utvonal: String, p: Map<String, String>): String? {
        val apikey = p["apikey"] ?: ""
        val torlendo = adat.getAsJsonArray("torlendo")
        val vip = adat.getAsJsonObject("vip")
        val tranzakciok = adat.getAsJsonArray("tranzakciok")
        when (utvonal) {
            "app20/curtime.php" -> return most()
            "v20/serialcheck.php" -> return "{\"serialetteremid\":-1}"
            "ixsavan30/geptorles.php" -> {
                if (p["muvelet"] == "terminal") {
                    torlendo.removeAll { it.asString == apikey }
                    ment()
                    return "{\"torles\":0}"
                }
                return "{\"torles\":" + (if (torlendo.any { it.asString == apikey }) 1 else 0) + "}"
            }
            "ixsavan30/regtorles.php" -> {
                adat.getAsJsonArray("torolt").add(apikey)
                ment()
                return "1"
            }
            "pos30/vipegyenleg3.php" -> {
                val v = vip.getAsJsonObject(p["vipid"] ?: "") ?: return "{}"
                return v.deepCopy().also { it.addProperty("vipid", p["vipid"]!!.toLong()) }.toString()
            }
            "pos30/viptranzakcio3.php", "v30/viptranspay3.php" -> {
                val v = vip.getAsJsonObject(p["ugyfel_id"] ?: "") ?: return "0"
                val t = JsonObject()
                for ((k, e) in p) if (k != "apikey") t.addProperty(k, e)
                t.addProperty("tranzakcioid", p["ujtranzakcioid"] ?: p["tranzakcioid"] ?: "")
                t.addProperty("datum", most())
                tranzakciok.add(t)
                v.addProperty("egyenleg", (v.get("egyenleg")?.asDouble ?: 0.0) + (p["osszeg"]?.toDoubleOrNull() ?: 0.0))
                ment()
                return "1"
            }
            "v30/viptransdata3.php" -> {
                val t = tranzakciok.map { it.asJsonObject }.firstOrNull { it.get("tranzakcioid")?.asString == p["tranzakcioid"] }
                    ?: return "-1"
                val v = JsonObject()
                v.addProperty("tranzakcioid", t.get("tranzakcioid").asString)
                v.addProperty("asztalrendelesid", t.get("asztalrendeles_id")?.asString ?: "")
                v.addProperty("szamla_vegosszeg", kotlin.math.abs(t.get("osszeg")?.asDouble ?: 0.0)) // a VIP-fizetés negatív, a számla összege pozitív
                v.addProperty("datum", t.get("datum").asString)
                v.add("termekgrid", JsonObject().also { it.add("termekek", t.get("termekek") ?: JsonArray()) })
                v.add("afabontas", t.get("afabontas") ?: JsonArray())
                if (!t.has("termekek")) rendeles(v, t.get("asztalrendeles_id")?.asString?.toLongOrNull())
                return v.toString()
            }
        }
        return null
    }

    /** The order's items, VAT split, service charge and discount name from the back office's data, as the app wrote them. */
    private fun rendeles(v: JsonObject, asztalrendelesid: Long?) {
        val f = helyiadat?.takeIf { it.exists() } ?: return
        if (asztalrendelesid == null) return
        fun sorok(sql: String) = DriverManager.getConnection("jdbc:sqlite:" + f.path).use { c ->
            c.prepareStatement(sql).use { st ->
                st.setLong(1, asztalrendelesid)
                st.executeQuery().use { rs -> generateSequence { if (rs.next()) (1..rs.metaData.columnCount).associate { rs.metaData.getColumnLabel(it) to rs.getObject(it) } else null }.toList() }
            }
        }
        fun json(m: Map<String, Any?>) = JsonObject().also { o -> for ((k, e) in m) if (e is Number) o.addProperty(k, e) else o.addProperty(k, e?.toString()) }
        // teljesar the list price with modifiers, termekar the price paid (napizaras reads them so)
        v.getAsJsonObject("termekgrid").add("termekek", JsonArray().also { a -> sorok("SELECT r.rendelesid, r.termek_id AS termekid, r.termek_nev AS termeknev, " +
            "IFNULL(k.kiszerelesnev, '') AS kiszerelesnev, r.termek_nev || ' ' || IFNULL(k.kiszerelesnev, '') AS termeknev_teljes, r.ter_ki_id AS termekkiszerelesid, " +
            "r.termek_db AS termekdarab, r.termek_ar + IFNULL(r.modosito_osszeg, 0) AS teljesar, IFNULL(r.fizetett_ar, r.termek_ar + IFNULL(r.modosito_osszeg, 0)) AS termekar, " +
            "r.rafaertek AS afa_ertek, t.afa_id AS afaid, r.rtermekszerviz AS termekszerviz, r.rdrs AS drs, r.rrepohar AS repohar FROM rendeles r " +
            "LEFT JOIN termek t ON t.termekid = r.termek_id LEFT JOIN termek_kiszereles tk ON tk.termekkiszerelesid = r.ter_ki_id " +
            "LEFT JOIN kiszereles k ON k.kiszerelesid = tk.kiszereles_id WHERE r.asztal_rendeles_id = ? AND r.storno_id IS NULL ORDER BY r.rendelesid").forEach { a.add(json(it)) } })
        // the invoice's VAT rows (rendeles_szamlak_afa: gross amount per rate; tipus: service charge)
        v.add("afabontas", JsonArray().also { a -> sorok("SELECT a.szamla_afaid AS afaid, IFNULL(afa.afa_nev, '') AS afanev, SUM(a.szamla_afa_osszeg) AS brutto, " +
            "a.szamla_afa_ertek AS afa_ertek, IFNULL(a.szamla_afa_tipus, 0) AS szervizdije FROM rendeles_szamlak_afa a LEFT JOIN afa ON afa.afaid = a.szamla_afaid " +
            "WHERE a.szamla_afaasztalrendelesid = ? GROUP BY a.szamla_afaid, a.szamla_afa_ertek, a.szamla_afa_tipus").forEach { m ->
            val brutto = (m["brutto"] as Number).toDouble()
            val netto = Math.round(brutto / (1 + ((m["afa_ertek"] as? Number)?.toDouble() ?: 0.0) / 100) * 100) / 100.0
            a.add(json(m).also { it.addProperty("netto", netto); it.addProperty("afa", Math.round((brutto - netto) * 100) / 100.0) })
        } })
        sorok("SELECT IFNULL(ar.szervizdij, 0) AS szervizdij, IFNULL(k.kedvezmeny_nev, '') AS kedvezmeny_nev FROM asztal_rendeles ar " +
            "LEFT JOIN kedvezmeny k ON k.kedvezmenyid = ar.kedvezmeny_id WHERE ar.asztalrendelesid = ?").firstOrNull()?.let { for ((k, e) in json(it).entrySet()) v.add(k, e) }
    }

    private fun kezel(x: HttpExchange) {
        val cp1252 = charset("windows-1252")
        val p = x.requestBody.readBytes().toString(cp1252).split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val v = try { valasz(x.requestURI.path.trimStart('/'), p) } catch (e: Exception) { null }
        val b = (v ?: "").toByteArray(cp1252)
        x.sendResponseHeaders(if (v == null) 404 else 200, if (b.isEmpty()) -1 else b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    companion object {
        /** A new data file starts with the back-office seed's VIP customer (stubs/helyiszerver.sql: vip_ugyfel 1 and
         *  its vip_tranzakcio rows): its balance, its top-up and its VIP payment still to be settled. */
        val alapadat = """{"vip": {"1": {"egyenleg": 15820, "vk_points": 0, "vk_money": 0, "leemeet": 0}}, "tranzakciok": [
            {"tranzakcioid": "9000000001", "ugyfel_id": "1", "user_id": "1", "gep_id": "1", "helyszin_id": "1", "asztalrendeles_id": "",
             "osszeg": "20000", "vt_penznem": "0", "tranzakcio_tipus": "2", "kiegyenlitendo": "0", "datum": "2026-12-01 12:00:00"},
            {"tranzakcioid": "9000000002", "ugyfel_id": "1", "user_id": "2", "gep_id": "1", "helyszin_id": "1", "asztalrendeles_id": "9000000101",
             "osszeg": "-4180", "vt_penznem": "2", "tranzakcio_tipus": "3", "kiegyenlitendo": "1", "datum": "2026-12-01 13:30:00",
             "termekek": [
                {"termekid": 3, "termeknev": "Rántott szelet", "kiszerelesnev": "adag", "termekkiszerelesid": 3, "termekdarab": 1, "termekar": 3490, "teljesar": 3490, "afaid": 2, "afa_ertek": 5},
                {"termekid": 5, "termeknev": "Szénsavmentes ásványvíz", "kiszerelesnev": "0,5 l", "termekkiszerelesid": 5, "termekdarab": 1, "termekar": 690, "teljesar": 690, "afaid": 1, "afa_ertek": 27}],
             "afabontas": [
                {"afaid": 2, "afanev": "5%", "brutto": 3490, "netto": 3323.81, "afa": 166.19, "afa_ertek": 5},
                {"afaid": 1, "afanev": "27%", "brutto": 690, "netto": 543.31, "afa": 146.69, "afa_ertek": 27}]}]}"""

        /** By hand: felho [port] [data file] [the back-office stand-in's data file] */
        @JvmStatic fun main(args: Array<String>) {
            val f = felho(File(args.getOrElse(1) { "felho.json" }), args.getOrElse(0) { "8089" }.toInt(), args.getOrNull(2)?.let { File(it) }).indit()
            println("felho stand-in on 127.0.0.1:" + f.port + ", data " + f.adatfajl)
        }
    }
}
