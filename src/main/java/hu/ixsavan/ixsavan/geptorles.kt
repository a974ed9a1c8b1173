/*
 * Runs a machine-removal routine. A daemon scheduler calls figyel every 60 seconds, and figyel
 * asks the cloud whether the machine should be removed. When the answer's torles field is 1,
 * figyel calls kezel, which runs vegrehajt on its own daemon thread. Two atomic flags keep this
 * single: figyelfut blocks overlapping polls, and folyik blocks polls and further kezel calls
 * while a removal runs. vegrehajt acknowledges the request, stops sync and unregisters the
 * machine. It backs up the database if unsent rows exist, drops every table except settings,
 * clears serverip and restarts the app. Every cloud call goes through felhohivas.
 */
package hu.ixsavan.ixsavan

/**
 * Géptörlés: percenként megkérdezi a felhőt, kell-e törölni a gépet, és ha
 * igen, leiratkoztatja a gépet, törli a helyi adatbázist, majd újraindítja
 * az alkalmazást.
 */
object geptorles {
    /**
     * Created once by figyelindit and never shut down here; null means polling has not started.
     */
    private var figyelo: java.util.concurrent.ScheduledExecutorService? = null
    /**
     * 1 while a removal thread runs; kezel claims it with getAndSet, and the thread's finally
     * resets it.
     */
    private val folyik = java.util.concurrent.atomic.AtomicInteger(0)
    /**
     * Re-entry guard for figyel: 1 while a poll is running.
     */
    private val figyelfut = java.util.concurrent.atomic.AtomicInteger(0)

    /**
     * Synchronized so two concurrent callers cannot both see null and create two executors. The
     * first poll runs after 60 seconds, then 60 seconds after each run finishes.
     */
    @Synchronized
    fun figyelindit() {
        if (figyelo != null) return
        figyelo = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "geptorles").apply { isDaemon = true }
        }
        figyelo!!.scheduleWithFixedDelay({ figyel() }, 60, 60, java.util.concurrent.TimeUnit.SECONDS)
    }

    private fun figyel() {
        // Claims the flag atomically; the finally resets it, including after the early returns
        // inside the try.
        if (figyelfut.getAndSet(1) == 1) return
        try {
            val b = App.beallitasok ?: return
            if (folyik.get() == 1) return
            val apikey = b.ertek("apikey")
            val serverip = b.ertek("serverip")
            // Polling needs an apikey, a serverip and a positive gepid, otherwise it does nothing.
            if (apikey == "" || serverip == "" || App.gepid <= 0) return
            // Uses a 10-second timeout instead of felhohivas's 15-second default.
            val valasz = felhohivas(
                "ixsavan30/geptorles.php",
                "apikey=" + java.net.URLEncoder.encode(apikey, "UTF-8") + "&muvelet=ellenoriz",
                10000
            )
            // optInt gives 0 when torles is missing; malformed JSON throws and is swallowed by the
            // catch.
            if (org.json.JSONObject(valasz).optInt("torles", 0) == 1) {
                kezel("felho")
            }
        } catch (t: Throwable) {
            // háttérfigyelő: csendesen elnyeljük
        } finally {
            figyelfut.set(0)
        }
    }

    /** Géptörlés indítása háttérszálon; egyszerre csak egy futhat. */
    fun kezel(honnan: String) {
        // A second call while a removal runs returns without effect; honnan is only used in the
        // acknowledgement error log.
        if (folyik.getAndSet(1) == 1) return
        Thread({
            try {
                vegrehajt(honnan)
            } catch (ex: Exception) {
                // Exceptions are logged, and the finally resets folyik so a later poll can start a
                // new removal.
                globals.hiba("geptorles: " + ex.message + globals.stacktrace(ex))
            } finally {
                folyik.set(0)
            }
        }, "geptorles").apply { isDaemon = true; start() }
    }

    private fun vegrehajt(honnan: String) {
        // Without loaded settings nothing happens, not even the acknowledgement.
        val b = App.beallitasok ?: return
        val apikey = b.ertek("apikey")
        val serverip = b.ertek("serverip")
        val gepid = App.gepid

        // 1) Nyugta a felhőnek a törlés megkezdéséről.
        try {
            // A failed acknowledgement is logged and the removal continues.
            felhohivas(
                "ixsavan30/geptorles.php",
                "apikey=" + java.net.URLEncoder.encode(apikey, "UTF-8") + "&muvelet=terminal"
            )
        } catch (ex: Exception) {
            globals.hiba("geptorles nyugta (" + honnan + "): " + ex.message)
        }

        // Ha nincs szerverjel, nincs gép-eltakarítás (csak a nyugta ment).
        if (serverip == "" || gepid <= 0) return

        // 2) A szinkronszerviz leállítása.
        App.szinkronszerv?.SzinkronStop()

        // 3) Leiratkozás a helyi szerverről és a regisztráció törlése a felhőben.
        if (serverip != "pos.example") {
            try {
                // GET to port 4546 of serverip with gepid in the path; the body is read and
                // discarded, and any failure is only logged.
                val u = java.net.URL("http://$serverip:4546/unregister/$gepid/")
                val c = u.openConnection() as java.net.HttpURLConnection
                try {
                    c.requestMethod = "GET"
                    c.connectTimeout = 10000
                    c.readTimeout = 10000
                    c.inputStream.use { it.readBytes() }
                } finally {
                    c.disconnect()
                }
            } catch (ex: Exception) {
                globals.hiba("geptorles unregister: " + ex.message)
            }
        }
        try {
            // Runs whether or not the unregister call succeeded.
            felhohivas("ixsavan30/regtorles.php", "apikey=" + java.net.URLEncoder.encode(apikey, "UTF-8"))
        } catch (ex: Exception) {
            globals.hiba("geptorles regtorles: " + ex.message)
        }

        // 3b) Ha van fel nem küldött forgalom, a törlés előtt másolat készül
        //     az adatbázisról.
        val serial = b.ertek("serial")
        // serial and anydeskproxy are read before settings is emptied so they can be written back.
        val anydeskproxy = b.ertek("anydeskproxy")
        val DB = adatbazis.kapcsolat()
        var kellmentes = false
        // A row counts as unsent when syncfel is NULL or not 1. If rendeles has 3 such rows, n is
        // 3 and a backup is made. A failing query is ignored and does not trigger a backup.
        for (tabla in arrayOf("rendeles", "asztal_rendeles", "rendeles_szamlak", "rendeles_kifizetes")) {
            try {
                val n: Long = adatbazis.ExecuteScalarLong(
                    DB,
                    "SELECT COUNT(*) FROM " + tabla + " WHERE syncfel IS NULL OR syncfel != 1"
                )
                if (n > 0) kellmentes = true
            } catch (ignore: Exception) {
            }
        }
        if (kellmentes) {
            // a WAL változásait a fő db-fájlba ürítjük, hogy a fájlmásolat a
            // teljes állapotot tartalmazza
            DB.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { c -> c.moveToFirst() }
            // Strips -, :, . and spaces from the current time to build the backup file name
            // suffix.
            val ut = globals.curtime().replace("-", "").replace(":", "").replace(".", "").replace(" ", "")
            val db = java.io.File(DB.getPath())
            // Copies into the database's own directory; overwrite true replaces a file with the
            // same name.
            db.copyTo(java.io.File(db.parentFile, "etterem_torles$ut.db"), true)
            globals.hiba("geptorles: a fel nem küldött forgalom miatt az adatbázis mentve: etterem_torles$ut.db")
        }

        // 4) Minden tábla eldobása a settings kivételével.
        DB.beginTransaction()
        try {
            // settings is skipped so the table survives; its rows are replaced below.
            for (t in App.gettablak()) {
                if (t == "settings") continue
                DB.execSQL("DROP TABLE IF EXISTS " + t)
            }
            // Only apikey, serial and anydeskproxy are reinserted, so serverip and every other
            // setting is gone from the table.
            DB.execSQL("DELETE FROM settings")
            // settings újratöltés
            val sets = listOf(
                Pair<String?, String?>("apikey", apikey),
                Pair<String?, String?>("serial", serial),
                Pair<String?, String?>("anydeskproxy", anydeskproxy)
            )
            for (s in sets) {
                adatbazis.ExecuteNonQuery(
                    DB,
                    "INSERT INTO settings (var, value) VALUES (?, ?)",
                    s.first, s.second
                )
            }
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        // 5) serverip ürítése.
        b.put("serverip", "")

        // 6) Az alkalmazás újraindítása.
        App.ujraindit()
    }

    /** POST kérés a felhő API-hoz; a választ cp1252 szövegként adja vissza. */
    private fun felhohivas(vegpont: String, data: String, idokorlat: Int = 15000): String {
        // POSTs form data; the response body is decoded as cp1252.
        val u = java.net.URL(globals.felhocim() + vegpont)
        val c = u.openConnection() as java.net.HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The same limit applies to connecting and reading, so one call can take up to about
            // twice idokorlat.
            c.connectTimeout = idokorlat
            c.readTimeout = idokorlat
            c.doOutput = true
            c.outputStream.use { it.write(data.toByteArray(App.cp1252)) }
            // Reads the whole body into a buffer before decoding. An error status makes
            // inputStream throw, and the exception reaches the caller.
            return c.inputStream.use { i ->
                val ki = java.io.ByteArrayOutputStream()
                i.copyTo(ki)
                String(ki.toByteArray(), App.cp1252)
            }
        } finally {
            // Runs on success and on failure, so the connection is always released.
            c.disconnect()
        }
    }
}
