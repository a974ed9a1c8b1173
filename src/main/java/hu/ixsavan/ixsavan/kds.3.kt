package hu.ixsavan.ixsavan

import android.app.Activity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Part 3 of 10 of the kds class: the kitchen display's list refresh, summary loading,
// start and stop handling, and the background write helper.
// Members used here but declared in other parts:
//   private var idom: String
//   private var utolsoonline: Int
//   internal var logoutablak: Boolean
//   var kdsosszegzesaktiv: Boolean
//   private var kdspopupablak: kdspopup?
//   private val asztallista: List<kds_asztal>
//   internal val aktoldale: Int
//   private fun hatterben(munka: () -> Unit)
//   internal fun ui(munka: () -> Unit)
//   private fun timerekindit()
//   private fun timerekallit()
//   internal fun kdsforras(): adatforras
//   internal fun kdsolvashato(): Boolean
//   private fun aktoldalbeallit(oldal: Int)
//   fun fullbetolt(oldalszam: Int)
class kds : FruitForm() {
    private var irasfut = false
    @Volatile
    private var popupnyitva = false
    private val hatter: ExecutorService = Executors.newSingleThreadExecutor()
    val osszesitespanel: kds_osszegzes
    internal var maxoldal: Int = 0

    // Új vagy módosult asztalrendelések: a kártyák és az összegzés frissítése a háttérben
    fun frissit(asztal_frissit: List<Long>) {
        try {
            val idk = ArrayList(asztal_frissit)
            hatterben {
                // Nyitott popup alatt legfeljebb 20 x 0,5 mp-ig várunk
                var proba = 0
                // The wait is capped at 20 tries of 0.5 s, so an open popup delays the refresh by
                // at most about 10 s; after that it runs even if the popup is still open.
                while (popupnyitva && proba < 20) {
                    Thread.sleep(500)
                    proba++
                }
                if (!kdsolvashato()) return@hatterben
                // Ids not yet among the loaded orders need a full reload of the current page,
                // which is queued on the UI thread while the card refresh below goes on.
                val kint = kds_asztalrendeles.map { it.kds_asztalrendelesid }.toHashSet()
                if (idk.any { it !in kint }) {
                    ui { // a listán még nem szereplő asztalrendelés érkezett
                        fullbetolt(aktoldale)
                    }
                }
                // Csak azokat kérdezzük le újra, amelyeknek van kártyája
                val kartyak = asztallista
                // Each id is queried once even if it arrived twice.
                val kell = idk.filter { id -> kartyak.any { it.asztalrendelesid == id } }.distinct()
                val osszegzes = kdsosszegzesaktiv
                if (kell.isEmpty() && !osszegzes) return@hatterben
                // The order list, template and summary type are read once here, so both queries
                // use the same snapshot.
                val lista = kds_asztalrendeles
                val sablon = kdstermsablon
                val tipus = osszesitespanel.osszegzestipus
                val af = kdsforras()
                var adat: List<kds_asztal>? = null
                var osszeg: List<kdstermektype>? = null
                // The data source is closed in finally even if a query throws; the exception then
                // ends the background task.
                try {
                    if (kell.isNotEmpty()) adat = kds_asztal.lekerdez(af, kell, sablon)
                    if (osszegzes) osszeg = kdsosszegzeslekerdez(af, lista, sablon, tipus)
                } finally {
                    af.close()
                }
                ui {
                    osszeg?.let { kdsosszegzesfrissit(it) }
                    // Every card gets its new data or null when it was not queried, so cards
                    // outside kell are handed null too.
                    for (k in asztallista) k.elemfoglal(adat?.find { it.asztalrendelesid == k.asztalrendelesid })
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Az összegzés újralekérdezése a háttérben, a megjelenítés a UI-szálon
    fun kdsosszegzesfrissit() {
        try {
            // These values are captured on the calling thread before the background task starts.
            val lista = kds_asztalrendeles
            val sablon = kdstermsablon
            val tipus = osszesitespanel.osszegzestipus
            hatterben {
                if (!kdsolvashato()) return@hatterben
                val af = kdsforras()
                val osszeg = try {
                    kdsosszegzeslekerdez(af, lista, sablon, tipus)
                } finally {
                    af.close()
                }
                ui { kdsosszegzesfrissit(osszeg) }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Az összegzés tételei a [lista] asztalrendeléseiből, a [sablon] termékeire szűrve
    internal fun kdsosszegzeslekerdez(af: adatforras, lista: List<kdsasztaltype>, sablon: String, tipus: Int): List<kdstermektype> {
        // The leading "-1" keeps the IN list valid when lista is empty: with no orders the list is
        // just "-1" and matches nothing.
        var kdsasztalrendelesek1 = "-1" + lista.joinToString("") { "," + it.kds_asztalrendelesid }
        if (tipus == 0) { // csak az 5 legrégebbi asztalrendelés
            // GROUP_CONCAT returns one row; with no matching order it is null or empty, which the
            // check below turns back into "-1".
            for (map in af.query("SELECT GROUP_CONCAT(asztalrendelesid) AS asztalrendelesek FROM (SELECT asztalrendelesid FROM asztal_rendeles  WHERE asztalrendelesid IN (" + kdsasztalrendelesek1 + ") ORDER BY kezdoido ASC LIMIT 5) t")) {
                kdsasztalrendelesek1 = s(map, "asztalrendelesek")
            }
        }
        // An empty id list would make "IN ()" a syntax error, so "-1" stands in to match no rows.
        if (kdsasztalrendelesek1 == "")
            kdsasztalrendelesek1 = "-1"
        val sqll = "SELECT rendeles.rendelesid AS rendelesid, rendeles.menu_id AS menu_id, rendeles.modositok AS modositok, rendeles.extra_modos AS extra_modos, " +
                af.concat("IFNULL(termek.nev, '')", "' '", "IFNULL(kiszereles.kiszerelesnev, '')") + " AS nev, SUM(rendeles.termek_db) AS termek_db,  IFNULL(rendeles.kds_megkapta, 0) AS kds_megkapta, IFNULL(rendeles.kds_kiadva, 0) AS kds_kiadva  FROM rendeles  JOIN termek ON rendeles.termek_id = termek.termekid  JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid  JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid  JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles.asztal_rendeles_id  LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id  JOIN user ON user.userid = rendeles.rend_user_id  WHERE IFNULL(rendeles.kds_kiadva, 0) = 0  AND IFNULL(rendeles.kds_megkapta, 0) < 4  AND rendeles.storno_id IS NULL  AND asztal_rendeles.astorno_id IS NULL  AND rendeles.nyomt = 1  AND termek.termekid IN (" + sablon + ")  AND asztal_rendeles.asztalrendelesid IN (" + kdsasztalrendelesek1 + ")  GROUP BY rendeles.ter_ki_id, IFNULL(rendeles.modositok, ''), IFNULL(rendeles.extra_modos, '')  ORDER BY nev"
        val v = ArrayList<kdstermektype>()
        for (sor in af.query(sqll)) {
            val ujtermek = kdstermektype()
            ujtermek.termeknev = App.ekezetconvert(s(sor, "nev"))
            ujtermek.menu = 0
            ujtermek.termekdb = d(sor, "termek_db")
            if (!nul(sor, "modositok"))
                // Only the first line of a multi-line modifier text is kept.
                ujtermek.modositok = s(sor, "modositok").split('\n')[0]
            if (!nul(sor, "extra_modos"))
                ujtermek.extramodos = App.ekezetconvert(s(sor, "extra_modos")).trim()
            v.add(ujtermek)
        }
        // The modifier names are filled in on the finished list using the same data source, before
        // it is closed by the caller.
        kds_asztal.modositonevek(af, v)
        return v
    }

    @Volatile
    internal var kds_asztalrendeles: List<kdsasztaltype> = ArrayList()
    @Volatile
    lateinit var kdstermsablon: String
        private set
    @Volatile
    private lateinit var kdssablonnev: String

    // A beállított KDS nyomtatósablon termékeinek betöltése
    fun kdssablonbetolt() {
        try {
            // Without a configured KDS template the filter becomes "-1", so no product matches.
            val kdsid = App.beallitasok?.kds ?: run { kdstermsablon = "-1"; return }
            var sablon = ""
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT termek_id, sablonnev FROM printer_sablon WHERE printersablonid = ?", kdsid).use { c ->
                while (c.moveToNext()) {
                    kdssablonnev = App.ekezetconvert(adatbazis.mezo(c, "sablonnev"))
                    sablon = adatbazis.mezo(c, "termek_id")
                }
            }
            // Üres sablonnál "-1", hogy az IN (...) feltétel érvényes maradjon
            kdstermsablon = if (sablon.trim() != "") sablon else "-1"
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // --- Nézet hívások ---

    fun load() {
        try {
            globals.aktstack = "kds"
            timerekindit()
            // One tick runs at once so the header and card times are filled before the first timer
            // interval passes.
            timer1_Tick()
            val b = App.beallitasok
            // load (safeInt-parse): ne legyen crash, ha a settings mezoje nem szam
            kdsosszegzesaktiv = b?.ertek("kdsosszegzes")?.trim()?.toIntOrNull() == 1
            // A missing or non-numeric type falls back to 0, which limits the summary to the 5
            // oldest orders.
            osszesitespanel.osszegzestipus = b?.ertek("kdsosszegzestipus")?.trim()?.toIntOrNull() ?: 0
            utolsoonline = App.szinkronszerv?.onlinee() ?: 0
            // The template must be loaded before fullbetolt, since the queries filter on
            // kdstermsablon.
            kdssablonbetolt()
            fullbetolt(1)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun unload() {
        try {
            timerekallit()
            msg.bezarmind(this)
            logoutablak = false
            kdspopupablak = null
            // Clearing the flag here stops a pending refresh from waiting on a popup that no
            // longer exists.
            popupnyitva = false
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    
    private fun vissza_Click() {
        try {
            unload()
            // Nincs aktív munkanap vagy műszak: vissza a főablakra
            if (App.aktmunkanap == -1L || App.aktmuszak == -1L) {
                startActivity(android.content.Intent(this, MainWindow::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP))
                return
            }
            val a = App.asztalform
            // A live table map is brought to the front instead of creating a second instance.
            if (a == null || a.isFinishing || a.isDestroyed) startActivity(android.content.Intent(this, asztalterkep::class.java))
            else startActivity(android.content.Intent(this, asztalterkep::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    internal fun logout_igen() {
        logoutablak = false
        unload()
        startActivity(android.content.Intent(this, MainWindow::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    // --- Timerek ---

    private fun timer1_Tick() {
        try {
            idom = globals.curtime() + " / " + App.helyszinnev + " / T" + App.gepid + " / " + globals.username
            // Csak a látható kártyák idejét frissítjük
            for (a in asztallista)
                if (a.lathato) a.idofrissit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // A szinkron online-állapotának változásakor a teljes lista újratöltése
    fun allapotfrissit(idx: Int) {
        ui {
            val o = App.szinkronszerv?.onlinee() ?: 0
            // Only a change in online state reloads, and it jumps back to page 1.
            if (utolsoonline != o) {
                utolsoonline = o
                fullbetolt(1)
            }
        }
    }

    // --- Gombok ---

    private fun kdsosszegzes_Click() {
        try {
            kdsosszegzesaktiv = !kdsosszegzesaktiv
            val ertek = if (kdsosszegzesaktiv) "1" else "0"
            App.beallitasok?.set("kdsosszegzes", ertek)
            // The new value is stored both in memory and in the settings table with modo = 1, then
            // load reapplies it.
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE settings SET modo = 1, value = ? WHERE var = 'kdsosszegzes'", ertek)
            load()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun kds_balra_Click(balra: Boolean) {
        try {
            // The page number stays within 1..maxoldal; clicks at either end do nothing.
            if (balra && aktoldale > 1) aktoldalbeallit(aktoldale - 1)
            if (!balra && aktoldale < maxoldal) aktoldalbeallit(aktoldale + 1)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Kattintani csak akkor lehet, ha nem fut írás és nincs nyitott popup
    private fun kattinthato(): Boolean = !irasfut && kdspopupablak == null

    // A munka a háttérszálon fut; sikeres írás után az utana a UI-szálon
    private fun irasfuttat(munka: () -> Unit, utana: () -> Unit) {
        // irasfut is set before submitting, so kattinthato blocks further clicks until the UI
        // callback resets it.
        irasfut = true
        try {
            hatter.execute {
                var siker = false
                try {
                    munka()
                    siker = true
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
                // irasfut is cleared on the UI thread whether or not the work failed; utana runs
                // only after success.
                runOnUiThread {
                    irasfut = false
                    if (siker) vedett(utana)
                }
            }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // A shut-down executor throws here; clearing the flag keeps clicks from staying
            // blocked.
            irasfut = false // a háttérszál már leállt
        }
    }

    companion object {
        fun megnyit(ablak: Activity) {
            val k = App.kdsform
            // An existing, live KDS window is reordered to the front rather than started again.
            if (k == null || k.isFinishing || k.isDestroyed) ablak.startActivity(android.content.Intent(ablak, kds::class.java))
            else ablak.startActivity(android.content.Intent(ablak, kds::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }

        fun maxoldalszamol(db: Int, oszl: Int): Int {
            // Pages hold two rows of oszl cards, so a page is oszl*2 cards rounded up: 13 cards
            // with 3 columns give 6 per page and 3 pages, 12 cards give 2. A zero or negative
            // column count yields 1 page instead of dividing by zero.
            return if (oszl <= 0) 1 else (if (db % (oszl * 2) == 0) db / (oszl * 2) else db / (oszl * 2) + 1)
        }
    }
}
