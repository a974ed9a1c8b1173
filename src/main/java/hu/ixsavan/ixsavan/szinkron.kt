/*
 * Runs the periodic two-way sync between the local SQLite tables and the server. A daemon timer
 * thread ticks every second, and once the configured pause has passed, startsync runs gepcheck,
 * feltoltes and letoltes in that order, each as an HTTP POST with a JSON body. Between rounds, the
 * syncfel column of each row carries its upload state. The szinkron table holds the download
 * watermark (modositas), the server's latest known change id (modositas2) and the per-table id
 * counters. Volatile fields share the state of a round with other threads, and the companion
 * exposes first-sync progress to the notification.
 */
package hu.ixsavan.ixsavan

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Szinkron a szerverrel (serverip:4546): gépellenőrzés, a helyi új/módosult sorok feltöltése
 * (syncfel NULL/2 -> 3 -> 1, közben szerkesztett: 4 -> 2), majd a szerver módosításainak
 * letöltése a szinkron sor modositas azonosítója óta.
 */
class szinkron {
    companion object {
        /**
         * Page size for both directions: upload reads at most this many rows per table, and a
         * download reply with at least this many entries counts as a full page, meaning more is
         * waiting.
         */
        const val lapmeret = 500

        // Az első szinkron állapota (szöveg és százalék, -1: nincs kijelzés).
        @Volatile var allapotszoveg = ""
        @Volatile var allapotszazalek = -1.0

        /**
         * Both fields are set before the sync service is asked to redraw its notification, so the
         * refresh reads the new text and percentage together.
         */
        fun allapot(szoveg: String, szazalek: Double) {
            allapotszoveg = szoveg
            allapotszazalek = szazalek
            szinkronszolgaltatas.ertesitesfrissit()
        }

        /** Még egyszer sem töltött le a szervertől (modositas NULL), vagy az első letöltés a végi újratöltéssel még tart. */
        fun elsoszinkronfolyik(): Boolean = App.szinkronszerv?.elsoletoltes == true || try {
            // IFNULL turns a NULL watermark into the empty string, so an empty result means no
            // download has finished yet; any database error answers false.
            adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT IFNULL(modositas, '') FROM szinkron") == ""
        } catch (_: Exception) { false }

        /** A szerver legutóbb jelzett módosítás-azonosítójáig (modositas2) még nem ért el a letöltés. */
        fun felholetoltesfolyik(): Boolean = try {
            // Both ids count as 0 when NULL; e.g. modositas2 1200 and modositas 900 gives 1, so
            // the download is still behind the server.
            adatbazis.ExecuteScalarLong(adatbazis.kapcsolat(),
                "SELECT CASE WHEN IFNULL(modositas2, 0) > IFNULL(modositas, 0) THEN 1 ELSE 0 END FROM szinkron") == 1L
        } catch (_: Exception) { false }
    }

    /**
     * Set to 1 by SzinkronStop; timer1_Tick then skips every round and elsoszinkronujra stops
     * repeating.
     */
    @Volatile var szinkronstop = 0
    /**
     * 1 while a round runs; startsync sets it inside a synchronized block so two callers cannot
     * start rounds at once, and SzinkronStop polls it.
     */
    @Volatile var szinkronvanfolyamatban = 0
    /**
     * Counts only rounds in which gepcheck, feltoltes and letoltes all finished without an
     * exception.
     */
    @Volatile var szinkronkor = 0L
    @Volatile var szerververzio = ""
    /**
     * Names of tables that received downloaded changes; letoltes adds to it, and the concurrent
     * key set lets other threads read it at the same time.
     */
    val mitkellfrissiteni: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * 1 after a successful round, 0 after a failure or when no server address is set; read through
     * onlinee.
     */
    @Volatile private var online = 0
    /**
     * End time of the last round; setting it to 0 makes the next timer tick start a round
     * regardless of the pause.
     */
    @Volatile private var utolsokor = 0L
    /**
     * Last logged error text, so a repeating failure is logged once until the message changes.
     */
    @Volatile private var utolsohiba = ""
    // az utolsó letöltés teli lapot hozott: van még letöltendő
    @Volatile var vanmeg = false
    // az első szinkron letöltése fut (üres helyi adatbázisból), a végén az induláskor betöltöttek újra betöltendők
    @Volatile var elsoletoltes = false
        private set

    private val gson = Gson()
    /**
     * Created during construction; init sets its interval and starts it.
     */
    val timer1 = idozito()

    init {
        timer1.Interval = 1000L
        timer1.Start()
    }

    /**
     * Minimal repeating timer: each Start spawns a daemon thread that sleeps Interval milliseconds
     * and then calls timer1_Tick, until Stop clears fut or a newer Start replaces szal.
     */
    inner class idozito {
        @Volatile var Interval: Long = 1000L
        @Volatile private var fut = false

        // az aktuális időzítő-szál: egy Stop után gyorsan jövő Start régi szála nem fut tovább
        @Volatile private var szal: Thread? = null

        fun Enabled(): Boolean = fut

        @Synchronized
        fun Start() {
            // A running timer is left alone, so repeated Start calls never add threads.
            if (fut) return
            fut = true
            szal = Thread({
                // The identity check lets an old thread exit once a Stop followed by a Start has
                // put a new thread into szal, even though fut is true again.
                while (fut && Thread.currentThread() === szal) {
                    try {
                        Thread.sleep(Interval)
                        // Checked again after the sleep, so a Stop issued during the sleep
                        // prevents the tick.
                        if (fut && Thread.currentThread() === szal) timer1_Tick()
                    } catch (_: InterruptedException) {
                    } catch (ex: Exception) {
                        // Any other exception from a tick is logged, and the loop keeps running.
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                }
            }, "szinkron").apply { isDaemon = true }
            szal?.start()
        }

        /**
         * Only clears the flag; the thread notices it when it next wakes, up to Interval later.
         */
        fun Stop() { fut = false }
    }

    private fun timer1_Tick() {
        // No round while stopped or before the app has finished loading.
        if (szinkronstop == 1 || !App.betoltve()) return
        // Pause between rounds in milliseconds, taken from lokalszinkronido and defaulting to 5000
        // when the value is missing or not a number; e.g. if the last round ended at t, the first
        // tick at or after t+5000 starts the next one.
        val ido = App.beallitasok?.ertek("lokalszinkronido")?.toLongOrNull() ?: 5000L
        if (System.currentTimeMillis() - utolsokor >= ido) startsync()
    }

    fun onlinee(): Int = online

    /** Szinkron kör most, a hívó szálán; kikapcsolt azonnali szinkronnál a következő időzítő-lépésben. */
    fun szinkronazonnal() {
        // With immediate sync enabled, the round runs on the calling thread, which is why callers
        // start this from a worker thread. Otherwise clearing utolsokor lets the next tick, about
        // a second later, run it.
        if (App.beallitasok?.ertek("azonnaliszinkronenabled") == "1") startsync()
        else utolsokor = 0
    }

    /** Az app előtérbe került: a következő időzítő-lépés szinkronizál. */
    fun eloterbe() { utolsokor = 0 }

    /** Leállítja az időzítőt és megvárja a futó kört. */
    fun SzinkronStop() {
        // Waits at most 300 × 100 ms, about 30 seconds, for the running round to release its flag,
        // then returns either way.
        szinkronstop = 1
        timer1.Stop()
        var i = 0
        while (szinkronvanfolyamatban == 1 && i++ < 300) Thread.sleep(100)
    }

    fun startsync() {
        // Check-and-set under the object lock: a caller arriving during a round returns at once
        // instead of waiting.
        synchronized(this) {
            if (szinkronvanfolyamatban == 1) return
            szinkronvanfolyamatban = 1
        }
        try {
            val b = App.beallitasok
            val ip = b?.ertek("serverip") ?: ""
            // Without settings or a server address, the round is skipped and marked offline; the
            // finally block still runs.
            if (b == null || ip == "") { online = 0; return }
            val url = "http://$ip:4546/"
            // gepcheck runs first because it throws when the server reports this machine deleted,
            // which stops the round before any upload or download.
            gepcheck(url, b)
            feltoltes(url, b)
            letoltes(url)
            online = 1
            utolsohiba = ""
            szinkronkor++
            // a szerver elérhető: a mentésre váró storno-írások indulhatnak
            adminirasvarakozo.indit()
        } catch (ex: Exception) {
            // A failure in any step marks the round offline; rows left with syncfel 3 are picked
            // up again by the next upload.
            online = 0
            val uz = ex.message ?: ex.toString()
            if (uz != utolsohiba) { utolsohiba = uz; globals.hiba("szinkron: " + uz) }
        } finally {
            // Runs after success and failure alike, so the pause always restarts from the end of a
            // round and the in-progress flag is always released.
            utolsokor = System.currentTimeMillis()
            szinkronvanfolyamatban = 0
            termekvisszasync.szinkronutan()
            App.allapotform?.allapotfrissit(0)
            szinkronszolgaltatas.ertesitesfrissit()
        }
    }

    private fun post(url: String, torzs: String): String {
        // Sends one JSON body and returns the response text, allowing 5 s to connect and 30 s to
        // read.
        val kapcs = URL(url).openConnection() as HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.connectTimeout = 5000
            kapcs.readTimeout = 30000
            kapcs.doOutput = true
            // The API key from the settings goes as a request header on every call.
            kapcs.setRequestProperty("apikey", App.beallitasok?.ertek("apikey") ?: "")
            kapcs.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            kapcs.outputStream.use { it.write(torzs.toByteArray(Charsets.UTF_8)) }
            val kod = kapcs.responseCode
            // For status 400 and above, the body is read from errorStream so its text can go into
            // the exception message.
            val szoveg = (if (kod >= 400) kapcs.errorStream else kapcs.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (kod != 200) throw IOException("HTTP $kod $szoveg")
            return szoveg
        } finally {
            kapcs.disconnect()
        }
    }

    /**
     * Reports this machine to the server and applies the reply: server version, latest change id,
     * database name and deletion state.
     */
    private fun gepcheck(url: String, b: FruitBeallitas) {
        val k = gepchecktype()
        k.apikey = b.ertek("apikey")
        k.aktuser = globals.username
        val v = gson.fromJson(post(url + "gepcheck/" + App.gepid, gson.toJson(k)), gepchecktype2::class.java)
        szerververzio = v.serverversion ?: ""
        val mm = v.maxmodos
        if (mm != null) {
            App.maxmodos = mm
            // modositas2 is what felholetoltesfolyik compares against and what letoltes may
            // advance the watermark to.
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE szinkron SET modositas2 = ?", mm)
        }
        val mydb = v.mydb
        // The database name is written to both the settings table and the in-memory settings, and
        // only when it has changed.
        if (mydb != null && mydb != b.ertek("mydb")) {
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE settings SET value = ? WHERE var = 'mydb'", mydb)
            b.put("mydb", mydb)
        }
        // After geptorles has handled the deletion locally, the exception aborts the round, so
        // nothing is uploaded or downloaded.
        if (v.torolve == 1) {
            geptorles.kezel("szerver")
            throw IOException("a gép törölve a szerveren")
        }
    }

    /** A tábla oszlopai a helyi sémából; az első az azonosító. */
    private fun oszlopok(tabla: String): List<String> {
        val l = ArrayList<String>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "PRAGMA table_info($tabla)").use { c ->
            while (c.moveToNext()) l.add(adatbazis.mezo(c, "name"))
        }
        return l
    }

    /**
     * The settings and szinkron tables never take part in the exchange.
     */
    private fun szinkrontablak(): List<String> =
        App.gettablak().filter { it != "settings" && it != "szinkron" }

    /**
     * Collects the pending rows of every table that has a syncfel column into one package, marks
     * them 3, posts them, and then marks the acknowledged ids as done.
     */
    private fun feltoltes(url: String, b: FruitBeallitas) {
        val DB = adatbazis.kapcsolat()
        val csomag = instantszinkrontype()
        csomag.gep_id = App.gepid
        val sorok = ArrayList<instantszinkronsoroktype>()
        val kuldott = HashMap<String, List<String>>()
        for (tabla in szinkrontablak()) {
            val mezok = oszlopok(tabla)
            // Tables without a syncfel column are not uploaded.
            if (!mezok.contains("syncfel")) continue
            val idmezo = mezok[0]
            val idk = ArrayList<String>()
            // NULL and 2 mean new or changed rows. 3 and 4 belong to an earlier send that was
            // never acknowledged, so a failed round resends them.
            adatbazis.ExecuteReader(DB, "SELECT * FROM $tabla WHERE syncfel IS NULL OR syncfel IN (2,3,4) LIMIT $lapmeret").use { c ->
                while (c.moveToNext()) {
                    val s = instantszinkronsoroktype()
                    s.tablanev = tabla
                    s.tablaid = idmezo
                    val id = adatbazis.mezo(c, idmezo)
                    s.tablaidszam = id.toLongOrNull() ?: 0
                    val adatok = ArrayList<instantszinkronsortype>()
                    for (i in 0 until c.columnCount) {
                        val nev = c.getColumnName(i)
                        // syncfel itself and NULL columns are left out of each row's data.
                        if (nev == "syncfel" || c.isNull(i)) continue
                        adatok.add(instantszinkronsortype(nev, App.ekezetconvert(c.getString(i))))
                    }
                    s.adatok = adatok
                    sorok.add(s)
                    idk.add(id)
                }
            }
            if (idk.isEmpty()) continue
            kuldott[tabla] = idk
            // küldés alatt: 3; ha közben szerkesztik, 4 lesz
            for (id in idk) adatbazis.ExecuteNonQuery(DB, "UPDATE $tabla SET syncfel = 3 WHERE $idmezo = ?", id)
        }
        if (sorok.isEmpty()) return
        csomag.sorok = sorok
        // Per table, the reply lists the acknowledged ids as a comma-separated string; a null
        // reply counts as empty.
        val valasz: List<tablatype> = gson.fromJson(post(url + "szinkronfel/" + App.gepid, gson.toJson(csomag)),
            object : TypeToken<List<tablatype>>() {}.type) ?: emptyList()
        for (t in valasz) {
            // Tables named in the reply but not sent in this round are ignored.
            if (!kuldott.containsKey(t.tablanev)) continue
            for (id in t.idek.split(',')) {
                if (id == "") continue
                // An acknowledged 3 becomes 1. A 4, edited during the send, becomes 2 so the next
                // round uploads it again. Rows in any other state are left alone.
                adatbazis.ExecuteNonQuery(DB, "UPDATE ${t.tablanev} SET syncfel = CASE WHEN syncfel = 4 THEN 2 ELSE 1 END " +
                        "WHERE ${t.tablaid} = ? AND syncfel IN (3,4)", id)
            }
        }
        // A package that reached the page size, counted across all tables, may leave more waiting,
        // so with immediate sync enabled the next tick runs another round at once.
        if (b.ertek("azonnaliszinkronenabled") == "1" && sorok.size >= lapmeret) utolsokor = 0
    }

    /**
     * Requests every change after the local watermark, applies the newest state of each row in one
     * transaction, and moves the watermark forward.
     */
    private fun letoltes(url: String) {
        val DB = adatbazis.kapcsolat()
        val modositas = adatbazis.ExecuteScalar(DB, "SELECT modositas FROM szinkron")
        val kerdes = szinkrontablatype()
        kerdes.gepid = App.gepid
        kerdes.helyszin = App.helyszin
        kerdes.apikey = App.beallitasok?.ertek("apikey")
        kerdes.platform = "android"
        kerdes.verzio = App.verzio
        // A NULL watermark marks the first download; the request path then carries 0.
        kerdes.elsoszinkron = if (modositas == null) 1 else 0
        val helyi = HashMap<String, List<String>>()
        // Each table's local column list goes with the request and is kept in helyi to filter
        // incoming fields.
        kerdes.tablak = szinkrontablak().map { t ->
            val m = oszlopok(t)
            helyi[t] = m
            szinkrontablatypetablak().apply { tablanev = t; tablaid = m.firstOrNull(); mezonevek = m.joinToString(",") }
        }.toTypedArray()
        val valasz: List<szinkronadatok> = gson.fromJson(
            post(url + "szinkronle/" + App.gepid + "/" + (modositas ?: "0"), gson.toJson(kerdes)),
            object : TypeToken<List<szinkronadatok>>() {}.type) ?: emptyList()
        // A reply with lapmeret entries or more means another page remains.
        vanmeg = valasz.size >= lapmeret
        if (kerdes.elsoszinkron == 1) {
            elsoletoltes = true
            // Progress shows 50 while pages remain and 100 on the last page.
            allapot("Első szinkron: ${valasz.size} sor", if (vanmeg) 50.0 else 100.0)
        }
        // A legújabb módosítás elöl: egy sornak csak a legutolsó állapotát írjuk be.
        val rendezett = valasz.map { Pair(it.mid, it) }.sortedWith(AdatvaltozasComparator<szinkronadatok>())
        // kesz holds keys of table name, a NUL separator and the id; only the first entry per row
        // in sorted order is applied.
        val kesz = HashSet<String>()
        val valtozott = HashSet<String>()
        // maxmid starts at the current watermark and rises to the highest mid seen, including
        // entries that are skipped below.
        var maxmid = modositas?.toLongOrNull() ?: 0L
        DB.beginTransaction()
        try {
            for (p in rendezett) {
                val a = p.second
                if (a.mid > maxmid) maxmid = a.mid
                // Entries for tables unknown locally, or without data or an id field, are skipped
                // but still count toward maxmid.
                val mezok = helyi[a.tablanev] ?: continue
                val adatok = a.adatok ?: continue
                val id = adatok[a.tablaid] ?: continue
                if (!kesz.add(a.tablanev + "\u0000" + id)) continue
                valtozott.add(a.tablanev)
                val vansyncfel = mezok.contains("syncfel")
                // tipus 1 deletes the row.
                if (a.tipus == 1) {
                    adatbazis.ExecuteNonQuery(DB, "DELETE FROM ${a.tablanev} WHERE ${a.tablaid} = ?", id)
                    continue
                }
                // Only fields that exist locally are written, and syncfel is never taken from the
                // server.
                val oszl = adatok.keys.filter { it != "syncfel" && mezok.contains(it) }
                val ertekek = ArrayList<Any?>(oszl.map { k -> adatok[k]?.let { App.ekezetconvert_vissza(it) } })
                // helyben még fel nem küldött változást nem írunk felül
                val n = adatbazis.ExecuteNonQuery(DB, "UPDATE ${a.tablanev} SET " +
                        oszl.joinToString(", ", transform = SzinkronFelholetoltesEquals) +
                        (if (vansyncfel) ", syncfel = 1 WHERE ${a.tablaid} = ? AND syncfel = 1" else " WHERE ${a.tablaid} = ?"),
                        *(ertekek + id).toTypedArray())
                // No updated row means the row is either missing or still has local changes to
                // upload. The insert then adds a missing row, and OR IGNORE drops it when it
                // collides with an existing key.
                if (n == 0) {
                    adatbazis.ExecuteNonQuery(DB, "INSERT OR IGNORE INTO ${a.tablanev} (" + oszl.joinToString(", ") +
                            (if (vansyncfel) ", syncfel) VALUES (" else ") VALUES (") +
                            oszl.joinToString(", ", transform = SzinkronFelholetoltesQuestion) +
                            (if (vansyncfel) ", 1)" else ")"), *ertekek.toTypedArray())
                }
            }
            // teljes lap nélkül a szerver a gépellenőrzéskori maxmodos-ig mindent átadott (a saját sorokat nem)
            if (!vanmeg) maxmid = maxOf(maxmid, adatbazis.ExecuteScalarLong(DB, "SELECT IFNULL(modositas2, 0) FROM szinkron"))
            // The watermark moves in the same transaction as the data, so rows are never applied
            // without their watermark, or the other way round.
            adatbazis.ExecuteNonQuery(DB, "UPDATE szinkron SET modositas = ?", maxmid)
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        // The cache is cleared and changed table names are queued only when something was actually
        // applied.
        if (valtozott.isNotEmpty()) {
            adatbazis.cacheurit()
            mitkellfrissiteni.addAll(valtozott)
        }
        // az első szinkron minden lapja megjött: amit az app induláskor a szinkronizált táblákból tölt be
        // (módosítók, helyszín neve, szótár, munkanap, pénznem…), most újra betölti
        if (elsoletoltes && !vanmeg) try { App.mindenbetolt() } finally { elsoletoltes = false }
    }

    /** Egyedi kulcs hibánál: a szinkron sor számlálóit a táblák e géphez tartozó legnagyobb azonosítójára emeli. */
    fun rendideellenorlokal() {
        try {
            val DB = adatbazis.kapcsolat()
            // Each machine owns a block of ids; for gepid 3, alap is 200000000 and the searched
            // range is 200000000 < id < 300000000.
            val alap = (App.gepid - 1L) * 100000000L
            val tablak = App.gettablak()
            // Every szinkron column whose name matches an existing table is treated as that
            // table's counter.
            for (szamlalo in oszlopok("szinkron")) {
                if (!tablak.contains(szamlalo)) continue
                val idmezo = oszlopok(szamlalo).firstOrNull() ?: continue
                val max = adatbazis.ExecuteScalarLong(DB, "SELECT IFNULL(MAX($idmezo), 0) FROM $szamlalo WHERE $idmezo > ? AND $idmezo < ?",
                    alap, App.gepid * 100000000L)
                // Counters only rise: the update applies only when the stored value, with NULL
                // read as 0, is below the maximum found.
                if (max > 0) adatbazis.ExecuteNonQuery(DB, "UPDATE szinkron SET $szamlalo = ? WHERE IFNULL($szamlalo, 0) < ?", max, max)
            }
            globals.forgalommezofeltolt()
        } catch (ex: Exception) {
            // Failures are only logged, never rethrown.
            android.util.Log.e("IxsaVan", "rendideellenorlokal: " + ex.message)
        }
    }
}

/** Az első szinkron addig ismétlődik, amíg a szerver elérhető és van még letöltendő. */
fun elsoszinkronujra(sz: szinkron): Boolean =
    sz.szinkronstop == 0 && sz.onlinee() == 1 && (sz.vanmeg || szinkron.felholetoltesfolyik())
