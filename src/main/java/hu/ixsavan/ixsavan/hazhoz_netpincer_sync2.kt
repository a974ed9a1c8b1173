/*
 * Periodically releases scheduled delivery orders whose lead time has been reached and sends each
 * to the kitchen printer. indit starts one daemon thread that runs netpincertranzcheck every 40
 * seconds, and the volatile fut flag keeps a second call from starting another loop. Each pass
 * takes the expired order ids either from the local database or from adminiras. It then marks them
 * released locally, prints each one, and refreshes the open delivery screen on its UI thread.
 */
package hu.ixsavan.ixsavan

/**
 * Időzített házhozszállítási rendelések rendszeres kiadása és konyhai nyomtatása.
 */
object hazhoz_netpincer_sync2 {
    @Volatile private var fut = false

    fun indit() {
        // Check and set happen under one lock, so concurrent calls start at most one thread.
        synchronized(this) { if (fut) return; fut = true }
        val t = Thread({
            try {
                while (true) {
                    // An Exception in one pass is logged and does not stop the loop.
                    try { netpincertranzcheck() } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                    Thread.sleep(40000)
                }
            } catch (e: InterruptedException) {
            } finally {
                // Clearing the flag lets a later indit call start a new thread.
                fut = false
            }
        }, "idozitettrendelesek")
        t.isDaemon = true
        t.start()
    }

    private fun netpincertranzcheck() {
        val b = App.beallitasok ?: return
        if (b.ertek("hazhozszallitas") != "1") return // feature kapcsolás
        // A null online status counts as offline, so the local path is taken.
        val helyi = b.ertek("serverip") == "pos.example" || (App.szinkronszerv?.onlinee() ?: 0) == 0

        val lejartak = if (helyi) helyiaktival() else adminiras.idozitettaktival()
        if (lejartak.isEmpty()) return

        if (!helyi) {
            // Szerveres módban a helyi példányt is kiadottra állítjuk
            val DB2 = adatbazis.kapcsolat()
            for (id in lejartak) {
                adatbazis.ExecuteNonQuery(DB2,
                    "UPDATE asztal_rendeles SET status = NULL, mennyiido = 0 WHERE asztalrendelesid = ? AND status = 3",
                    id)
            }
        }

        val ablak = priorcash.getcurrentwindow()
        for (id in lejartak) {
            try {
                konyhanyomtato.konyhanyomtato(ablak, id, "", false, false, App.szava("Házhozszállítás"), true, -1L * App.gepid)
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        // Ha a Házhozszállítás képernyőn állunk, a most kiadottak azonnal kikerüljenek
        val f = App.hazhozform
        f?.runOnUiThread { if (!f.isFinishing && !f.isDestroyed) f.fuggofeltolt() }
    }

    /** Helyi adatbázisban kiadja a lejárt időzített rendeléseket, és visszaadja az azonosítóikat. */
    private fun helyiaktival(): List<Long> {
        val DB2 = adatbazis.kapcsolat()
        // Example: kezdoido 12:30 with mennyiido 20 becomes due once local time passes 12:10.
        val feltétel = "datetime(kezdoido, '-' || CAST(IFNULL(mennyiido, 0) AS INTEGER) || ' minutes') < datetime('now', 'localtime')"
        val lejartak = ArrayList<Long>()
        adatbazis.ExecuteReader(DB2,
            "SELECT asztalrendelesid FROM asztal_rendeles WHERE status = 3 AND $feltétel").use { c ->
            while (c.moveToNext()) lejartak.add(c.getLong(0))
        }
        val kiadottak = ArrayList<Long>()
        for (id in lejartak) {
            // A „WHERE status = 3” feltétel miatt a közben már kiadott sort nem adjuk ki újra
            val db = adatbazis.ExecuteNonQuery(DB2,
                "UPDATE asztal_rendeles SET syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END, status = NULL, mennyiido = 0 WHERE asztalrendelesid = ? AND status = 3 AND $feltétel",
                id)
            // Only ids whose update changed a row are kept, so orders released elsewhere meanwhile
            // are not printed again.
            if (db > 0) kiadottak.add(id)
        }
        return kiadottak
    }
}
