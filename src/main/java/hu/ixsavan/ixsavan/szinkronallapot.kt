/*
 * Diagnostic screen that shows app state and local database state as one text and redraws it every
 * second. onCreate publishes the screen in App.allapotform and starts the self-reposting frissito
 * on a main-looper Handler, and onDestroy undoes both. Each refresh builds the text on a
 * background thread and posts it back to the main thread for the view.
 */
package hu.ixsavan.ixsavan

import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

/**
 * SZINKRONTESZT: az app-allapot egy helyen - szerver, szinkron,
 * szotar/munkanap/idoszakos kedvezmenyek, helyi adatsorok, utolso hibak.
 * 1 masodpercenkent frissul.
 */
class szinkronallapot : FruitForm() {

    private lateinit var allapot: TextView
    private val fo = Handler(Looper.getMainLooper())
    /**
     * Refreshes now and then reposts itself, so it runs every 1000 ms until onDestroy removes the
     * callback.
     */
    private val frissito = object : Runnable {
        override fun run() {
            allapotfrissit(0)
            fo.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.szinkronallapot)
        allapot = findViewById(R.id.allapot)

        findViewById<Button>(R.id.szinkrongomb).setOnClickListener {
            // A szinkron halozati keres - nem lehet fogo szalon!
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
        }

        globals.aktstack = "szinkronteszt"
        App.allapotform = this
        allapotfrissit(0)
        fo.postDelayed(frissito, 1000)
    }

    override fun onDestroy() {
        // Stops the loop first, so no new timed refresh is queued after destruction.
        fo.removeCallbacks(frissito)
        // Cleared only if it still points here, so a newer instance that registered itself is
        // kept.
        if (App.allapotform === this) App.allapotform = null
        super.onDestroy()
    }

    /** A tipus nincs hasznalva, a frissites mindenkepp megtortenik. */
    fun allapotfrissit(tipus: Int) {
        // Az allapot osszeallitasa adatbazist olvas - nem a fo szalon fut.
        Thread {
            // Every call starts its own thread to build the text.
            val szoveg = allapotszoveg()
            // Only the finished text is handed to the main thread to be set on the view.
            fo.post { allapot.text = szoveg }
        }.start()
    }

    /**
     * Each section is appended in order. The first exception ends building, and the text gathered
     * so far is kept with an error line added.
     */
    private fun allapotszoveg(): String {
        val sb = StringBuilder()
        try {
            val DB2 = adatbazis.kapcsolat()
            val sz = App.szinkronszerv
            val b = App.beallitasok
            val fm = globals.forgalommezok

            // The login line appears only when the starting intent carried a hova extra.
            val hova = intent.getStringExtra("hova")
            if (hova != null) {
                sb.append("Bejelentkezve: ").append(globals.username).append(" (").append(globals.userid)
                        .append(")   a C# innen ide l\u00e9pne: ").append(hova)
                        .append("   (Vissza gomb = bejelentkez\u0151 k\u00e9perny\u0151)").append("\n\n")
            }

            sb.append("G\u00e9p: ").append(App.gepid).append("   helysz\u00edn: ").append(App.helyszin)
                    .append(" ").append(App.helyszinnev).append("   verzi\u00f3: ").append(App.verzio).append('\n')
            // A missing settings object shows an empty server. The apikey is reported only as set
            // or NINCS, never as its value.
            sb.append("Szerver: ").append(b?.ertek("serverip") ?: "")
                    .append("   apikey: ").append(if (b != null && b.ertek("apikey") != "") "be\u00e1ll\u00edtva" else "NINCS")
                    .append('\n')
            // The online and sync line is left out when App.szinkronszerv is null.
            if (sz != null) {
                sb.append("Online: ").append(if (sz.onlinee() == 1) "IGEN" else "nem")
                        .append("   szinkronk\u00f6r: ").append(sz.szinkronkor)
                        .append("   fut: ").append(if (sz.szinkronvanfolyamatban == 1) "igen" else "nem")
                        .append("   szerververzi\u00f3: ").append(sz.szerververzio).append('\n')
            }
            // These are scalar queries on the DB2 connection, and IFNULL turns a null modositas
            // into the text NULL.
            sb.append("modositas: ").append(adatbazis.ExecuteScalar(DB2, "SELECT IFNULL(modositas, 'NULL') FROM szinkron"))
                    .append("   g\u00e9pek: ").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM gep")).append('\n')
            if (fm != null) {
                sb.append("Sz\u00e1ml\u00e1l\u00f3k: asztal_rendeles=").append(fm.asztal_rendeles)
                        .append(" rendeles=").append(fm.rendeles)
                        .append(" errorlog=").append(fm.errorlog).append('\n')
            }

            sb.append("Munkanap: ").append(App.aktmunkanap)
                    .append("   m\u0171szak: ").append(App.aktmuszak)
                    .append("   eur\u00f3 \u00e1rfolyam: ").append(App.euroar ?: "-")
                    .append("   alapp\u00e9nznem:").append(App.alappenznem)
                    .append(" (").append(App.alappenzkerek).append(" tized.)").append('\n')
            // Missing dictionary or discount lists count as 0 instead of failing.
            sb.append("Nyelv: ").append(App.aktnyelv)
                    .append("   sz\u00f3t\u00e1r: ").append(App.szavak?.size ?: 0).append(" sz\u00f3")
                    .append("   id\u0151szakos kedvezm\u00e9nyek: ")
                    .append(App.idotermekkiszerelesek?.size ?: 0).append(" kiszerel\u00e9s, ")
                    .append(App.idotermekek?.size ?: 0).append(" term\u00e9k, ")
                    .append(App.idokategoriak?.size ?: 0).append(" kateg\u00f3ria").append('\n')
            // A null difference prints as not measured. Otherwise the value divided by 1000 is
            // shown with the seconds label.
            val ie = globals.idoelteres
            sb.append("Id\u0151elt\u00e9r\u00e9s a szerverhez: ")
                    .append(if (ie == null) "nincs m\u00e9rve" else "${ie / 1000} mp").append('\n')

            sb.append('\n')
            sb.append("Sorok: ")
                    .append(" termek=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM termek"))
                    .append("  asztal=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM asztal"))
                    .append("  user=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM user"))
                    .append("  kategoria=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM kategoria"))
                    .append("  munkanap=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM munkanap"))
                    .append("  asztal_rendeles=").append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM asztal_rendeles"))
                    .append('\n')
            // Counts errorlog rows whose syncfel is null or one of the listed codes.
            sb.append("Felt\u00f6lt\u00e9sre v\u00e1r (errorlog): ")
                    .append(adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM errorlog WHERE syncfel IS NULL OR syncfel IN (2,3,4)"))
                    .append('\n')

            sb.append('\n').append("Utols\u00f3 hib\u00e1k:").append('\n')
            // Takes the eight rows with the highest errorlog value, each printed as ido and then
            // the text. use closes the cursor even if reading fails.
            val c = adatbazis.ExecuteReader(DB2, "SELECT ido, szoveg FROM errorlog ORDER BY errorlog DESC LIMIT 8") as Cursor
            c.use {
                while (it.moveToNext()) {
                    var szoveg = if (it.isNull(1)) "" else it.getString(1)
                    // Long texts are cut to 300 characters plus three dots, so a 450-character
                    // text becomes 303 characters.
                    if (szoveg.length > 300) szoveg = szoveg.substring(0, 300) + "..."
                    sb.append(it.getString(0)).append("  ").append(szoveg).append('\n')
                }
            }
        } catch (ex: Exception) {
            // The exception message is appended, and a null message prints as null.
            sb.append("\u00c1llapot hiba: ").append(ex.message)
        }
        return sb.toString()
    }
}
