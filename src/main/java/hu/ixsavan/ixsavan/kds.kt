/*
 * Runs a kitchen display screen that shows open orders as cards in two rows, pages through them
 * and lets staff move items through received, started, finished and issued states. Database reads
 * run on one background thread. Their results are applied on the UI thread, where they feed
 * Compose state. A one-second timer refreshes the clock text, and a configurable timer re-reads
 * the order list. Socket signals trigger targeted card refreshes. Every status change goes through
 * `irasfuttat`: the write runs in the background, and a follow-up step runs on the UI thread only
 * if the write succeeded. Some changes also print a ticket through `KDSUZENET` or send a caller
 * message through `kdsertesit`.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max
import kotlin.math.roundToInt

class kds : FruitForm() {

    companion object {
        /**
         * Brings an existing live instance to the front instead of stacking a second copy. A new
         * activity is started when `App.kdsform` is null, finishing or destroyed.
         */
        fun megnyit(ablak: Activity) {
            val k = App.kdsform
            if (k != null && !k.isFinishing && !k.isDestroyed) {
                ablak.startActivity(Intent(ablak, kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } else {
                ablak.startActivity(Intent(ablak, kds::class.java))
            }
        }

        /**
         * Counts the pages needed when each page holds `oszl*2` cards (two rows), rounding up.
         * With db=7 and oszl=2 a page holds 4, and 7 % 4 = 3, so the result is 1 + 1 = 2. With
         * db=8 the result is 8/4 = 2. An empty list gives 0, and a column count of zero or less
         * gives 1.
         */
        fun maxoldalszamol(db: Int, oszl: Int): Int {
            if (oszl <= 0) return 1
            return if (db % (oszl*2) == 0) db / (oszl*2) else 1 + db / (oszl*2)
        }

        // Reads a text field and parses it as a number, accepting a comma as the decimal
        // separator; an empty or unparsable value gives 0.0.
        private fun kdsuzenetSzam(cursor: Cursor, mezo: String): Double =
            adatbazis.mezo(cursor, mezo).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    }

    /**
     * True while a status write is queued or running. It is only read and written on the UI
     * thread, and it blocks further clicks through `kattinthato`.
     */
    private var irasfut = false
    private var kdssocketkliens: kdssocket? = null
    /**
     * Number of card columns. It stays 0 until the layout first reports its width, and loads
     * return early while it is 0.
     */
    internal var oszlopok: Int = 0
    /**
     * Volatile because the background refresh in `frissit` and the timer tick read it off the UI
     * thread.
     */
    @Volatile private var popupnyitva = false
    /**
     * Set when a table-list tick is submitted and cleared in the tick's finally block, so that
     * ticks never overlap.
     */
    @Volatile private var timerfut = false

    /**
     * A single worker, so all background reads and writes run one at a time, in submission order.
     */
    private val hatter: ExecutorService = Executors.newSingleThreadExecutor()
    private val idozito = Handler(Looper.getMainLooper())

    /**
     * Text of the top bar (time, location, terminal, user), rebuilt every second by `timer1_Tick`.
     */
    private var idom by mutableStateOf("")
    /**
     * Last seen online state of the sync service. Starting at -1 makes the first comparison in
     * `allapotfrissit` differ from any real value.
     */
    private var utolsoonline by mutableStateOf(-1)

    internal var logoutablak by mutableStateOf(false)

    var kdsosszegzesaktiv by mutableStateOf(false)
    /**
     * Summary side panel, shown only while `kdsosszegzesaktiv` is true.
     */
    val osszesitespanel = kds_osszegzes(this)

    /**
     * Card objects for the current page: the first `oszlopok` form the upper row and the next
     * `oszlopok` form the lower row. The list is replaced as a whole when the column count
     * changes.
     */
    private var asztallista by mutableStateOf<List<kds_asztal>>(emptyList())

    /**
     * Full ordered list of open table orders across all pages. It is replaced as a whole and read
     * from background tasks, so it is volatile.
     */
    @Volatile var kds_asztalrendeles: List<kdsasztaltype> = emptyList()
    internal var maxoldal = 1
    /**
     * Current page, 1-based. `kertoldal` keeps the page asked for before any cards exist, so
     * `kdsasztalletrehoz` can load it later.
     */
    internal var aktoldale by mutableStateOf(1)
    private var kertoldal = 1

    private var balralathato by mutableStateOf(false)
    private var jobbralathato by mutableStateOf(false)
    private var balraszam by mutableStateOf("")
    private var jobbraszam by mutableStateOf("")

    /**
     * Comma separated product ids pasted into `IN (...)` clauses. "-1" stands for no template, so
     * the clause stays valid.
     */
    @Volatile var kdstermsablon = ""
    @Volatile var kdssablonnev = ""

    // Marks a changed row for synchronisation: 1 -> 2, 3 -> 4, other states stay
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    // ESC/POS printer control sequences
    private val kodlap = 27.toChar().toString() + "t" + 18.toChar()
    private val kiemelt = 27.toChar().toString() + "E" + 1.toChar()
    private val sima = 27.toChar().toString() + "E" + 0.toChar()
    private val leftalign = 27.toChar().toString() + "a" + 0.toChar()
    private val centeralign = 27.toChar().toString() + "a" + 1.toChar()
    private val vag = 29.toChar().toString() + "V" + 1.toChar()
    private val betu1 = 29.toChar().toString() + "!" + 0.toChar()
    private val betu2 = 29.toChar().toString() + "!" + 17.toChar()
    private val betu3 = 29.toChar().toString() + "!" + 34.toChar()

    /**
     * Registers this instance in `App.kdsform` before building the UI, so `megnyit` can find it,
     * then loads the data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.kdsform = this
        setContent { felulet() }
        load()
    }

    /**
     * Reached when `megnyit` brings the existing activity to the front; the data is reloaded so
     * the screen is current.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Must be set before the timers start, because both runnables stop rescheduling themselves
        // when `aktstack` is not "kds".
        globals.aktstack = "kds"
        timerekindit()
        socketindit()
    }

    override fun onPause() {
        // Stops both timers and the socket while hidden; `onResume` starts them again.
        timerekallit()
        kdssocketkliens?.leallit()
        super.onPause()
    }

    override fun onDestroy() {
        timerekallit()
        kdssocketkliens?.leallit()
        // After shutdown, new `hatterben` submissions are rejected and silently dropped, and
        // `irasfuttat` resets its flag.
        hatter.shutdown()
        // Clears the global reference only if it still points to this instance, so a newer
        // instance that already registered keeps its entry.
        if (App.kdsform === this) App.kdsform = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back behaves the same as the Vissza button.
        vissza_Click()
    }

    /**
     * Exceptions thrown by the task are logged, not propagated, so one failing load does not stop
     * the single worker. Submissions after shutdown are ignored.
     */
    private fun hatterben(munka: () -> Unit) {
        try {
            hatter.execute {
                try { munka() } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            }
        } catch (e: RejectedExecutionException) { }
    }

    /**
     * Posts work to the UI thread wrapped in `vedett`. Background tasks use it to apply their
     * query results.
     */
    internal fun ui(munka: () -> Unit) {
        runOnUiThread { vedett(munka) }
    }

    /**
     * The socket client is created once and reused. It is started only when
     * `adatforras.lokalisszerver()` is true; otherwise the timer alone keeps the list current.
     */
    private fun socketindit() {
        try {
            if (!adatforras.lokalisszerver()) return
            if (kdssocketkliens == null) kdssocketkliens = kdssocket(this)
            kdssocketkliens!!.indit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Called by the socket client. `teljes` asks for a full table-list check on the UI thread, and
     * `idk` lists the orders whose cards should be re-queried. Nothing happens unless this screen
     * is the active one.
     */
    fun socketjelzes(idk: List<Long>, teljes: Boolean) {
        try {
            if (globals.aktstack != "kds") return
            if (teljes) ui { Asztal_timer_Tick() }
            if (idk.isNotEmpty()) frissit(idk)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun socketujracsatlakozas() {
        // After a reconnect, signals may have been missed, so the current page is reloaded fully.
        ui { if (globals.aktstack == "kds") fullbetolt(aktoldale) }
    }

    private var kdspopupablak by mutableStateOf<kdspopup?>(null)

    /**
     * Ticks every second on the main looper and stops rescheduling itself once another screen is
     * active.
     */
    private val timer1 = object : Runnable {
        override fun run() {
            if (globals.aktstack != "kds") return
            timer1_Tick()
            idozito.postDelayed(this, 1000L)
        }
    }

    /**
     * Re-reads the table list at the interval from `kdstimer`, re-reading the setting on each
     * round so a change takes effect at the next tick.
     */
    private val asztal_timer = object : Runnable {
        override fun run() {
            if (globals.aktstack != "kds") return
            Asztal_timer_Tick()
            idozito.postDelayed(this, kdstimer())
        }
    }

    /**
     * Setting is in seconds. A missing or non-numeric value gives 30 s = 30000 ms, and "0" is
     * raised to 1 s = 1000 ms.
     */
    private fun kdstimer(): Long {
        val s = App.beallitasok?.ertek("kdstimer")?.trim()
        return (s?.toIntOrNull() ?: 30).coerceAtLeast(1) * 1000L
    }

    /**
     * Removing both callbacks first keeps repeated calls (from `onResume` and `load`) from running
     * two timer chains at once.
     */
    private fun timerekindit() {
        idozito.removeCallbacks(timer1)
        idozito.removeCallbacks(asztal_timer)
        idozito.post(timer1)
        idozito.postDelayed(asztal_timer, kdstimer())
    }

    private fun timerekallit() {
        idozito.removeCallbacks(timer1)
        idozito.removeCallbacks(asztal_timer)
    }

    internal fun kdsforras(): adatforras = adatforras.megnyitforgalmi()

    /**
     * Always returns true, so the read guards built on it let every load through.
     */
    internal fun kdsolvashato(): Boolean = true

    /**
     * Writes go to the server only when a local server is configured and the sync service reports
     * online state 1.
     */
    private fun kdsszerverre(): Boolean =
        adatforras.lokalisszerver() && (App.szinkronszerv?.onlinee() ?: 0) == 1

    /**
     * Updates `rendeles` rows that match `feltetel`, setting `beallitas`. With `kiadasido` true it
     * also stamps the issue time. The server path stamps `modo` with this terminal's id, uses
     * NOW() and then signals the other displays through the socket. The local path marks rows for
     * sync through `syncfelcase` and binds the local time as a parameter. On failure a message is
     * shown and the exception is rethrown, so that `irasfuttat` treats the write as failed and
     * skips its follow-up step.
     */
    internal fun kdsiras(asztalrendelesid: Long, beallitas: String, feltetel: String, kiadasido: Boolean = false) {
        try {
            if (kdsszerverre()) {
                adminiras.kuld(listOf(szamlastornomunka.utasitas(
                    "UPDATE rendeles SET modo = ${App.gepid}, " +
                    (if (kiadasido) "kiadasido = NOW(), " else "") +
                    beallitas + " WHERE " + feltetel, emptyList())))
                kdssocketkliens?.jelez(asztalrendelesid)
            } else {
                adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                    "UPDATE rendeles SET " + syncfelcase + ", " +
                    (if (kiadasido) "kiadasido = ?, " else "") +
                    beallitas + " WHERE " + feltetel,
                    *(if (kiadasido) arrayOf<Any>(globals.curtime()) else arrayOf<Any>()))
            }
        } catch (ex: Exception) {
            App.Companion.uzenet(this, App.Companion.szava("Szerver kapcsolódási hiba!"), null)
            throw ex
        }
    }

    /**
     * Turns one row of `kdsasztalsql` into a list entry. The opening time falls back to now when
     * `kezdoidoo` cannot be parsed. The order number comes from `rendeles_szam` when
     * `kiosk_adatok` is empty and the column is not null. Otherwise it comes from the kiosk data.
     */
    internal fun kdsasztalsor(sor: Map<String, String>): kdsasztaltype {
        val ujasztal = kdsasztaltype()
        val date = kds_asztal.datumolvas(sor.s("kezdoidoo"))
        ujasztal.nyitas_ido = date ?: Date()
        var rendelesszam = ""
        if (sor.s("kiosk_adatok") != "") {
            val kiosk_adatok_sorok = sor.s("kiosk_adatok").split(*charArrayOf())
            if (kiosk_adatok_sorok.size >= 4) {
                rendelesszam = kiosk_adatok_sorok[3]
            } else if (kiosk_adatok_sorok.size >= 3) {
                val kiosk_rendeles_szam_tomb = kiosk_adatok_sorok[0].split(*charArrayOf())
                if (kiosk_rendeles_szam_tomb.isNotEmpty())
                    rendelesszam = kiosk_rendeles_szam_tomb[kiosk_rendeles_szam_tomb.size - 1]
            } else {
                if (!sor.nul("rendeles_szam"))
                    rendelesszam = sor.s("rendeles_szam")
            }
        } else {
            if (!sor.nul("rendeles_szam"))
                rendelesszam = sor.s("rendeles_szam")
        }
        ujasztal.rendelesszam = rendelesszam
        // The `asztalrendelesid` value is the key that all later card matching and list comparison
        // rely on.
        ujasztal.kds_asztalrendelesid = sor.d("asztalrendelesid").toLong()
        if (sor.nul("")) {
            ujasztal.asztalnev = App.ekezetconvert(sor.s(""))
            ujasztal.hazhoz_tipus = -1
        } else {
            val asztal_id = sor.d("asztal_id").toLong()
            // Table ids below -100 get `hazhoz_tipus` -1, ids from -100 to -1 take `hazhoz_tipus`
            // from the row, and non-negative ids get -1.
            if (asztal_id < -100L) {
                ujasztal.asztalnev = App.szava("")
                ujasztal.hazhoz_tipus = -1
            } else if (asztal_id < 0L) {
                ujasztal.asztalnev = App.szava("")
                ujasztal.hazhoz_tipus = sor.d("hazhoz_tipus").toInt()
                // For example, asztal_id -5 with hazhoz_tipus 10 shows the kiosk terminal name as
                // the card title.
                if (ujasztal.hazhoz_tipus == 10) {
                    ujasztal.asztalnev = App.ekezetconvert(sor.s("kiosk_terminal"))
                }
                if (ujasztal.hazhoz_tipus == 11 || ujasztal.hazhoz_tipus == 10) {
                    val kiosk_adatok = sor.s("kiosk_adatok").split(*charArrayOf())
                    if (kiosk_adatok.size >= 3) {
                        if (ujasztal.asztalnev != "") ujasztal.asztalnev += " "
                        ujasztal.asztalnev += App.ekezetconvert(kiosk_adatok[1])
                        if (!sor.nul("")) {
                            ujasztal.asztalnev += " " + App.ekezetconvert(sor.s(""))
                        }
                    } else {
                        if (ujasztal.asztalnev != "") ujasztal.asztalnev += " "
                        if (!sor.nul("")) {
                            ujasztal.asztalnev = App.ekezetconvert(sor.s(""))
                        }
                    }
                }
            } else {
                ujasztal.asztalnev = App.ekezetconvert(sor.s(""))
                ujasztal.hazhoz_tipus = -1
            }
        }
        return ujasztal
    }

    internal fun kdsasztalsql(af: adatforras, sablon: String): String {
        // The fallback start time is NOW() on MySQL. On the local database it is the current time
        // inlined as a quoted literal.
        val most = if (af.mysql) "NOW()" else "'" + globals.curtime() + "'"
        // Every selected column depends only on the table order, so DISTINCT yields one row per
        // open table order that has at least one item from the template still to be shown. The
        // start time is the earliest order time among its items not yet issued.
        return ("SELECT DISTINCT "
                + "asztal_rendeles.asztalrendelesid AS ${"asztalrendelesid"}, " // Az asztal rendelés ID-je
                + " IFNULL(IFNULL((SELECT MIN(r2.rendelesido) FROM rendeles r2 " // Rendelés kezdőideje
                + "WHERE IFNULL(r2.kds_kiadva, 0) = 0 "
                + "AND r2.asztal_rendeles_id = asztal_rendeles.asztalrendelesid),  asztal_rendeles.kezdoido), $most) AS kezdoidoo, " // Start time
                + " asztal_rendeles.asztal_id AS asztal_id, " // Asztal ID
                + "IFNULL(asztal.nev, '') AS nev, " // Asztal neve
                + "asztal_rendeles.virt_nev AS virt_nev, " // Virtuális neve
                + "asztal_rendeles.rendeles_szam AS rendeles_szam, " //Rendelésszám
                + " IFNULL(asztal_rendeles.hazhoz_tipus, 0) AS hazhoz_tipus, "
                + "IFNULL(asztal_rendeles.kiosk_terminal, '') AS kiosk_terminal, "
                + " IFNULL(asztal_rendeles.kiosk_adatok, '') AS kiosk_adatok "
                + " FROM rendeles "
                + " JOIN user ON user.userid = rendeles.rend_user_id "
                + " JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles.asztal_rendeles_id "
                + " LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id "
                + " WHERE IFNULL(rendeles.kds_kiadva, 0) = 0 "
                + " AND IFNULL(rendeles.kds_megkapta, 0) < 4 "
                + " AND rendeles.storno_id IS NULL "
                + " AND asztal_rendeles.astorno_id IS NULL "
                + " AND rendeles.nyomt = 1 "
                + " AND rendeles.termek_id IN (" + sablon + ")")
    }

    /**
     * Updates the paging arrows and their counts. With aktoldale=2, oszlopok=3 and 15 orders, the
     * left count is 1*3*2 = 6 cards before this page and the right count is 15 - 2*6 = 3 cards
     * after it. A count that no longer applies keeps its old text, but its arrow is hidden.
     */
    internal fun oldalfrissit() {
        try {
            balralathato = aktoldale != 1
            jobbralathato = aktoldale < maxoldal
            if (aktoldale > 1) balraszam = ((aktoldale - 1) * oszlopok * 2).toString()
            if (aktoldale < maxoldal) jobbraszam = (kds_asztalrendeles.size - aktoldale * oszlopok * 2).toString()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // -------------------------------------------------------------------------------------
    // Háttérbe vitt adatbetöltés (csak a lekérdezés), + UI-apply a fő szálon.
    // -------------------------------------------------------------------------------------

    internal fun oldallekerdez(af: adatforras, lista: List<kdsasztaltype>, oldal: Int, oszl: Int, sablon: String): Map<Long, kdsasztaladat> {
        // Collects the ids for one page. Page 2 with 3 columns covers list indexes 6..11, and
        // indexes past the end of the list are skipped.
        val idk = ArrayList<Long>()
        for (i in 0 until oszl * 2) {
            val j = (oldal - 1) * oszl * 2 + i
            if (j < lista.size) idk.add(lista[j].kds_asztalrendelesid)
        }
        return kds_asztal.lekerdez(af, idk, sablon)
    }

    /**
     * Fills the current page's cards from the ordered list and the queried details. Cards past the
     * end of the list are hidden and get id -1, which other code treats as empty.
     */
    internal fun oldalalkalmaz(adat: Map<Long, kdsasztaladat>) {
        val lista = kds_asztalrendeles
        val oszl = oszlopok
        val kartyak = asztallista
        val n = minOf(oszl * 2, kartyak.size)
        for (i in 0 until n) {
            val idx = (aktoldale - 1) * oszl * 2 + i
            val a = kartyak[i]
            if (idx < lista.size) {
                val sor = lista[idx]
                a.lathato = true
                a.nyitasido = sor.nyitas_ido
                // An upper-row card whose partner below is past the end of the list gets sorspan
                // 3, and `fogrid` then lets it fill the whole column height. For example, with 3
                // columns on page 1 and 4 orders, cards 1 and 2 (index 1 and 2) have no partner at
                // indexes 4 and 5, so they get 3, while card 0 has its partner at index 3 and gets
                // 1.
                if (i < oszl) a.sorspan = if (i + oszl + (aktoldale - 1) * oszl * 2 >= lista.size) 3 else 1
                a.feltolt(sor.kds_asztalrendelesid, adat[sor.kds_asztalrendelesid])
                a.asztalnev = sor.asztalnev
                a.hazhoz_tipus = sor.hazhoz_tipus
                a.rendelesszam = sor.rendelesszam
            } else {
                a.lathato = false
                a.asztalrendelesid = -1L
            }
        }
    }

    /**
     * Applies new details to the cards that are still showing an order. If `frissit` on any card
     * returns 0, the current page is reloaded fully so the card layout changes.
     */
    internal fun kartyakalkalmaz(adat: Map<Long, kdsasztaladat>?) {
        if (adat == null) return
        var ures = false
        for (a in asztallista) {
            if (a.asztalrendelesid == -1L) continue
            val x = adat[a.asztalrendelesid] ?: continue
            if (a.frissit(x) == 0) ures = true
        }
        if (ures) fullbetolt(aktoldale)
    }

    /**
     * Does nothing if the column count is unchanged. Otherwise it creates `uj*2` fresh cards and
     * loads `kertoldal`, the page requested while no cards existed.
     */
    internal fun kdsasztalletrehoz(uj: Int) {
        try {
            if (uj == oszlopok) return
            oszlopok = uj
            asztallista = MutableList(oszlopok * 2) { kds_asztal(this) }
            fullbetolt(kertoldal)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Az összegzés újralekérdezése a háttérben, a megjelenítés a UI-szálon
    fun kdsosszegzesfrissit() {
        try {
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
        // The ids start with "-1" so the IN list is never empty. With type 0 the set is cut down
        // to the five order ids with the oldest `kezdoido`, and an empty result falls back to
        // "-1".
        var kdsasztalrendelesek1 = "-1" + lista.joinToString("", transform = KdsOsszegzesAsztalrendelesek)
        if (tipus == 0) { // csak az 5 legrégebbi asztalrendelés
            for (map in af.query("SELECT GROUP_CONCAT(asztalrendelesid) AS asztalrendelesek FROM (SELECT asztalrendelesid FROM asztal_rendeles  WHERE asztalrendelesid IN (" + kdsasztalrendelesek1 + ") ORDER BY kezdoido ASC LIMIT 5) t")) {
                kdsasztalrendelesek1 = map.s("asztalrendelesek")
            }
        }
        if (kdsasztalrendelesek1 == "")
            kdsasztalrendelesek1 = "-1"
        // Lines with the same packaging, modifiers and extra text are merged and their quantities
        // summed, so the panel shows, for example, one line of 5 instead of five lines of 1 across
        // all selected orders.
        val sqll = "SELECT rendeles.rendelesid AS rendelesid, rendeles.menu_id AS menu_id, rendeles.modositok AS modositok, rendeles.extra_modos AS extra_modos, " +
                af.concat("IFNULL(termek.nev, '')", "' '", "IFNULL(kiszereles.kiszerelesnev, '')") + " AS nev, SUM(rendeles.termek_db) AS termek_db,  IFNULL(rendeles.kds_megkapta, 0) AS kds_megkapta, IFNULL(rendeles.kds_kiadva, 0) AS kds_kiadva  FROM rendeles  JOIN termek ON rendeles.termek_id = termek.termekid  JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid  JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid  JOIN asztal_rendeles ON asztal_rendeles.asztalrendelesid = rendeles.asztal_rendeles_id  LEFT JOIN asztal ON asztal.asztalid = asztal_rendeles.asztal_id  JOIN user ON user.userid = rendeles.rend_user_id  WHERE IFNULL(rendeles.kds_kiadva, 0) = 0  AND IFNULL(rendeles.kds_megkapta, 0) < 4  AND rendeles.storno_id IS NULL  AND asztal_rendeles.astorno_id IS NULL  AND rendeles.nyomt = 1  AND termek.termekid IN (" + sablon + ")  AND asztal_rendeles.asztalrendelesid IN (" + kdsasztalrendelesek1 + ")  GROUP BY rendeles.ter_ki_id, IFNULL(rendeles.modositok, ''), IFNULL(rendeles.extra_modos, '')  ORDER BY nev"
        val v = ArrayList<kdstermektype>()
        for (sor in af.query(sqll)) {
            val ujtermek = kdstermektype()
            ujtermek.termeknev = App.ekezetconvert(sor.s("nev"))
            ujtermek.menu = 0
            ujtermek.termekdb = sor.d("termek_db")
            if (!sor.nul("modositok"))
                // Only the first line of the modifier text is kept. `kds_asztal.modositonevek`
                // then runs on the whole list.
                ujtermek.modositok = sor.s("modositok").split('\n')[0]
            if (!sor.nul("extra_modos"))
                ujtermek.extramodos = App.ekezetconvert(sor.s("extra_modos")).trim()
            v.add(ujtermek)
        }
        kds_asztal.modositonevek(af, v)
        return v
    }

    // A beállított KDS nyomtatósablon termékeinek betöltése
    fun kdssablonbetolt() {
        try {
            // No KDS template configured gives "-1", which matches no product and leaves the
            // screen empty.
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
        // Order matters. The screen is marked active and the timers start first, the clock updates
        // at once, the settings are read, and the template is loaded before `fullbetolt(1)` uses
        // it.
        try {
            globals.aktstack = "kds"
            timerekindit()
            timer1_Tick()
            val b = App.beallitasok
            // load (safeInt-parse): ne legyen crash, ha a settings mezoje nem szam
            kdsosszegzesaktiv = b?.ertek("kdsosszegzes")?.trim()?.toIntOrNull() == 1
            // A missing or non-numeric summary type gives 0, which `kdsosszegzeslekerdez` treats
            // as the five oldest orders.
            osszesitespanel.osszegzestipus = b?.ertek("kdsosszegzestipus")?.trim()?.toIntOrNull() ?: 0
            utolsoonline = App.szinkronszerv?.onlinee() ?: 0
            kdssablonbetolt()
            fullbetolt(1)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Stops the timers and closes messages and popups when leaving the screen. The socket keeps
     * running until `onPause`.
     */
    fun unload() {
        try {
            timerekallit()
            msg.bezarmind(this)
            logoutablak = false
            kdspopupablak = null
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
                // Without an open workday or shift, the app goes back to the main window and
                // clears the screens above it. Otherwise it goes to the table map, reusing a live
                // instance.
                startActivity(android.content.Intent(this, MainWindow::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP))
                return
            }
            val a = App.asztalform
            if (a == null || a.isFinishing || a.isDestroyed) startActivity(android.content.Intent(this, asztalterkep::class.java))
            else startActivity(android.content.Intent(this, asztalterkep::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Answer to the logout dialog: the dialog closes, the screen unloads and the main window comes
     * to the front.
     */
    internal fun logout_igen() {
        logoutablak = false
        unload()
        startActivity(android.content.Intent(this, MainWindow::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    // --- Timerek ---

    private fun timer1_Tick() {
        try {
            // Only the cards' elapsed times are refreshed here; their contents change through the
            // table timer and the socket.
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
            if (utolsoonline != o) {
                utolsoonline = o
                fullbetolt(1)
            }
        }
    }

    // --- Gombok ---

    private fun kdsosszegzes_Click() {
        // The toggle is saved both in memory and in the settings table before `load` re-reads it,
        // so the panel state survives a restart.
        try {
            kdsosszegzesaktiv = !kdsosszegzesaktiv
            val ertek = if (kdsosszegzesaktiv) "1" else "0"
            App.beallitasok?.set("kdsosszegzes", ertek)
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE settings SET modo = 1, value = ? WHERE var = 'kdsosszegzes'", ertek)
            load()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * The buttons only move within 1..maxoldal; a click at either end does nothing.
     */
    private fun kds_balra_Click(balra: Boolean) {
        try {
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
        // The flag is set on the UI thread before queuing and cleared on the UI thread afterwards,
        // so clicks are refused while a write is pending. The follow-up step runs only if `munka`
        // finished without an exception.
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
                runOnUiThread {
                    irasfut = false
                    if (siker) vedett(utana)
                }
            }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // A rejected submission clears the flag at once, so clicks are not blocked for good.
            irasfut = false // a háttérszál már leállt
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Allapotvalaszto popup – fejlec, korsor es tetelsor ugyanazt a popupot nyitja
    ///////////////////////////////////////////////////////////////////////////
    private fun popupnyit(
        akt: kds_asztal,
        kor: korsoroktype?,
        termek: kdstermektype?,
        cords: Offset,
        fejleccel: Boolean,
        valasz: (Int) -> Unit,
    ) {
        // Card position and tap point come in pixels and are divided by the screen density to get
        // dp. With density 2, helyx 100 and a tap at x 40, the popup x is 70 dp. With `fejleccel`
        // the card header height is added to y so the popup lines up with the tapped row.
        val d = resources.displayMetrics.density
        val c = Offset(
            (akt.helyx + cords.x) / d,
            (akt.helyy + cords.y + if (fejleccel) akt.fejlecmagassag else 0f) / d
        )
        val hely = Offset(akt.helyx / d, akt.helyy / d)
        // Setting `popupnyitva` pauses the table timer and makes `frissit` wait until the popup
        // closes.
        popupnyitva = true
        kdspopupablak = kdspopup(akt, kor, termek, c, hely, { siker ->
            kdspopupablak = null
            popupnyitva = false
            // A result of 0 means the popup was closed without a choice, so no callback runs.
            if (siker != 0) vedett(KdsPopupnyitValasz(valasz, siker)) // bezaras utan a valasztott allapottal hivja a valaszt
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // KDS ertesito
    // 1 = Megkapta | 2 = Elkezdve | 3 = Elkeszult | 4 = Kiadva
    ///////////////////////////////////////////////////////////////////////////
    internal fun kdsertesit(
        allapot: Int,
        arid: Long,
        asztnev: String,
        rendelesszam: String,
        rendelesidk: String,
        vevohivoszoveg: String,
    ) {
        try {
            // A status outside 1..4 returns at once. Printing needs a printer id in the setting
            // named after the status, such as "kdsprinter3" for status 3, and is skipped when that
            // setting is not numeric.
            val b = App.beallitasok ?: return
            val uzenet = when (allapot) {
                1 -> "! M E G K A P T A !"
                2 -> "! E L K E Z D V E !"
                3 -> "! E L K \u00c9 S Z \u00dc L T !"
                4 -> "! K I A D V A !"
                else -> return
            }
            val aktprinter = b.ertek("kdsprinter$allapot").trim().toLongOrNull()
            if (aktprinter != null) {
                // Printing runs on its own thread, not the single background worker, so a slow
                // printer does not delay loads.
                Thread({
                    try {
                        KDSUZENET(arid, rendelesidk, asztnev, uzenet, rendelesszam, aktprinter)
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                }, "kdsuzenet").start()
            }
            // vevohivas csak ELKEZDVE (2) ill. KIADVA (4) allapotban
            if ((allapot == 2 || allapot == 4) &&
                b.ertek("vevohivoip") != "" && rendelesszam != ""
            ) {
                // The message is the order number, "~" and the text, with "|K" added for status 2.
                // Order "42" with text "X" in status 2 sends "42~X|K".
                vevokuldes.mindnek(rendelesszam + "~" + vevohivoszoveg + if (allapot == 2) "|K" else "")
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Asztal kontener kattintas (rendeles lezaras)
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_LezarClicked(akt: kds_asztal) {
        // Closes the whole table order. If any item is below status 3, the user must confirm
        // first, and the confirmation checks `kattinthato` again because a write may have started
        // in the meantime.
        try {
            if (!kattinthato()) return
            var vannemjo = false
            for (lista in akt.termekek) for (t in lista)  if (t.allapot < 3) vannemjo = true
            val arid = akt.asztalrendelesid
            if (arid == -1L) return

            val lezar1 = {
                val sablon = kdstermsablon.ifBlank { "-1" }
                irasfuttat({ lezarIras(this, arid, sablon) }, { lezarUtana(this) })
                Unit
            }

            if (vannemjo) App.uzenet(
                this,
                App.szava("M\u00e9g van befejezetlen rendel\u00e9s!"),
                msgtipus.OkMegsem
            ) { if (it == 1 && kattinthato()) lezar1() } else lezar1()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Kor kontener kattintas
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_KorClicked(akt: kds_asztal, kor: korsoroktype, cords: Offset) {
        // Works on one course: the card's `termekek` list at index `korszam + 1`, copied so later
        // card refreshes do not change what the follow-up step sees. If a course has unreceived
        // items, the first click only marks those items as received. The state popup opens only
        // once every item has been received.
        try {
            if (!kattinthato()) return
            val lista = ArrayList(akt.termekek.getOrNull(kor.korszam + 1) ?: return)
            val arid = akt.asztalrendelesid
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            var vandfogadatlan = false
            // For items 11 (status 0), 12 (status 2) and 13 (status 0), rendelesidek becomes
            // "-1,11,13" and rendelesidek_total becomes "-1,11,12,13".
            var rendelesidek = "-1" // -1 kezdoertek, igy az IN (...) lista sosem ures
            var rendelesidek_total = "-1"
            for (t in lista) {
                if (t.allapot == 0) { // fogadatlan tetel
                    vandfogadatlan = true
                    rendelesidek += "," + t.rendelesid
                }
                rendelesidek_total += "," + t.rendelesid
            }

            if (vandfogadatlan) irasfuttat(//"ugrás megkapott állapotba ?"
                {
                    kdsiras(
                        arid,
                        "kds_megkapta = '1'",
                        "rendelesid IN (" + rendelesidek + ") AND asztal_rendeles_id = '" + arid + "' AND IFNULL(kds_megkapta, 0) = 0 AND storno_id is null"
                    )
                }, { korFogadatlanUtana(lista, akt, this, arid, nev, rsz, rendelesidek) }) else {

                //1. Kiirás 2.utána (Execles.utáni)
                popupnyit(akt, kor, null, cords, true) { siker ->
                    if (siker in 1..3) {
                        irasfuttat(//"általános állapotba állítás"
                            {
                                korSikerIras(this, arid, siker, rendelesidek_total)
                            }, { korSikerUtana(lista, siker, akt, this, arid, nev, rsz, rendelesidek_total) })
                    } else if (siker == 4) irasfuttat(//"ugrás kiadott állapotba ?"
                        {
                            korNegyIras(this, arid, rendelesidek_total)
                        }, { korNegyUtana(lista, this, arid, nev, rsz, rendelesidek_total) })
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fejlec kontener kattintas
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_FejlecClicked(akt: kds_asztal, cords: Offset) {
        // Same flow as `Kds_KorClicked`, but over the items of every course of the card. The popup
        // is placed without the header offset.
        try {
            if (!kattinthato()) return
            val osszes = ArrayList<kdstermektype>()
            for (lista in akt.termekek) osszes.addAll(lista)
            val arid = akt.asztalrendelesid
            if (arid == -1L) return
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            var vandfogadatlan = false
            var rendelesidek = "-1" // -1 kezdoertek, igy az IN (...) lista sosem ures
            var rendelesidek_total = "-1"
            for (t in osszes) {
                if (t.allapot == 0) {
                    vandfogadatlan = true
                    rendelesidek += "," + t.rendelesid
                }
                rendelesidek_total += "," + t.rendelesid
            }
            if (vandfogadatlan) irasfuttat({//"ugrás megkapott állapotba ?"
                kdsiras(
                    arid,
                    "kds_megkapta = '1'",
                    "rendelesid IN (" + rendelesidek + ") AND asztal_rendeles_id = '" + arid + "' AND IFNULL(kds_megkapta, 0) = 0 AND storno_id is null"
                )
            }, { fejlecFogadatlanUtana(osszes, akt, this, arid, nev, rsz, rendelesidek) }) else {

                //1. Kiirás 2.utána (Execles.utáni)
                popupnyit(akt, null, null, cords, false) { siker ->
                    if (siker in 1..3) {
                        irasfuttat({//"általános állapotba állítás"
                            fejlecSikerIras(this, arid, siker, rendelesidek_total)
                        }, {
                            fejlecSikerUtana(
                                osszes,
                                siker,
                                akt,
                                this,
                                arid,
                                nev,
                                rsz,
                                rendelesidek_total
                            )
                        })
                    } else if (siker == 4) irasfuttat({//"ugrás kiadott állapotba ?"
                        fejlecNegyIras(
                            this,
                            arid,
                            rendelesidek_total
                        )
                    }, { fejlecNegyUtana(osszes, this, arid, nev, rsz, rendelesidek_total) })
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Asztal kontener kattintas (tetelsor)
    ///////////////////////////////////////////////////////////////////////////
    fun kds_asztal_SorClicked(akt: kds_asztal, termek: kdstermektype, cords: Offset) {
        // Works on a single item. An unreceived item becomes received straight away; otherwise the
        // popup chooses a state from 1 to 4 for that item only.
        try {
            if (!kattinthato()) return
            val arid = akt.asztalrendelesid
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            val rid = termek.rendelesid
            if (termek.allapot == 0) {
                irasfuttat({
                    kdsiras(arid, "kds_megkapta = '1'", "rendelesid = '" + rid + "'")
                }, { kdsAsztalSorUtana(termek, akt, this, arid, nev, rsz, rid) })
                return
            }
            // allapotvalaszto popup
            popupnyit(akt, null, termek, cords, true) { siker ->
                if (siker in 1..3) irasfuttat(
                    { kdsAsztalSorSikerIras(this, arid, siker, rid) },
                    { kdsAsztalSorSikerUtana(termek, siker, akt, this, arid, nev, rsz, rid) }) else if (siker == 4) irasfuttat(//"ugrás kiadott állapotba ?"
                    { kdsAsztalSorNegyIras(this, arid, rid) },
                    { kdsAsztalSorNegyUtana(termek, this, arid, nev, rsz, rid) })
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * `rendelesblokk` holds "header,body" font codes and the first character of `rendelesmezok`
     * turns the counter line on. For example, "32,48" gives header 32 and body 48. A missing or
     * unparsable value gives 16 for header or body and 0 for the counter.
     */
    private fun szamlarendez(b: FruitBeallitas, mit: String): Int {
        var i = 0
        try {
            when (mit) {
                "blokkfejlec" -> i = b.ertek("rendelesblokk").split(',')[0].trim().toInt()
                "blokktorzs" -> i = b.ertek("rendelesblokk").split(',')[1].trim().toInt()
                "blokkpult" -> i =
                    b.ertek("rendelesmezok").substring(0, 1).toInt()
            }
        } catch (e: Exception) {
            if (mit == "blokkfejlec" || mit == "blokktorzs") i = 16
        }
        return i
    }

    // Builds the kitchen ticket for the given order rows and prints it on the given printer.
    fun KDSUZENET(asztalrendelesid: Long, rendelesidk: String, asztnev: String, uzenet: String, akt_rendeles_szam: String, printerid: Long) {
        var b: FruitBeallitas? = null
        var aktnyelv = 1
        var af: adatforras? = null
        var egesz = 0
        var db2: SQLiteDatabase? = null
        var blokkfejlec1 = ""
        var blokkfejlec2 = ""
        var sqll = ""
        var parama = ""
        var fejlecbetu = 0
        val printerlista = ArrayList<konyhanyomtato.printertype>()
        var i = 0
        var termeklista = ArrayList<konyhanyomtato.termeknyomtatastype>()
        var ujtermek: konyhanyomtato.termeknyomtatastype
        b = App.beallitasok
        if (b == null) return
        aktnyelv = b.ertek("blokknyelv").trim().toIntOrNull() ?: 1
        // A language setting of 0 means the app's current language is used; an unparsable setting
        // gives 1.
        if (aktnyelv == 0) aktnyelv = App.aktnyelv
        try {
            db2 = adatbazis.kapcsolat()
            sqll = "SELECT DISTINCT printernev, printerid, tipus, karakterszam, IFNULL(vege_sor_szam, 0) AS vege_sor_szam, IFNULL(eleje_sor_szam, 0) AS eleje_sor_szam,  ip, IFNULL(margo, 0) AS margo FROM printer" + " WHERE printerid = ?" + " AND invalid IS NULL"
            adatbazis.ExecuteReader(db2, sqll, printerid).use { c ->
                while (c.moveToNext()) {
                    val ujprinter = konyhanyomtato.printertype()
                    // address and optional port; 9100 when no port is given
                    val ip = adatbazis.mezo(c, "ip").split(*charArrayOf()).toTypedArray()
                    if (ip.size == 1) egesz = 9100
                    else egesz = ip[1].trim().toIntOrNull() ?: 9100
                    ujprinter.port = egesz
                    ujprinter.ip = ip[0]
                    ujprinter.printernev = adatbazis.mezo(c, "printernev")
                    ujprinter.printerid = kdsuzenetSzam(c, "printerid").toLong()
                    ujprinter.tipus = kdsuzenetSzam(c, "tipus").toInt()
                    ujprinter.karakterszam = kdsuzenetSzam(c, "karakterszam").toInt()
                    ujprinter.vege_sor_szam = kdsuzenetSzam(c, "vege_sor_szam").toInt()
                    ujprinter.eleje_sor_szam = kdsuzenetSzam(c, "eleje_sor_szam").toInt()
                    ujprinter.margo = kdsuzenetSzam(c, "margo").toInt()
                    printerlista.add(ujprinter)
                }
            }
            if (printerlista.isEmpty()) return
            if (!kdsolvashato()) return
            af = kdsforras()
            sqll = (" FROM rendeles " + " JOIN termek ON rendeles.termek_id = termek.termekid " + " JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid " +
                    " JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid ")
            val tetelfrom = sqll
            // `rendelesidLista` reduces the id list to numbers before it is pasted into the IN
            // clause.
            sqll = " WHERE rendeles.rendelesid IN (" + rendelesidLista(rendelesidk) + ")" + " AND rendeles.asztal_rendeles_id = '" + asztalrendelesid + "'"
            val tetelwhere = sqll
            sqll = "SELECT 1 AS van" + tetelfrom + tetelwhere
            val n = af.query(sqll)
            if (n.isEmpty()) return

            // Printer type 1 gets no centred bold status line. That type is skipped below anyway.
            if (printerlista[0].tipus != 1) blokkfejlec1 = (centeralign + kiemelt + betu2 + uzenet + "\n" + betu1 + sima + leftalign)
            if (akt_rendeles_szam != "") blokkfejlec1 = blokkfejlec1 + App.szava("Rendelés szám:",aktnyelv) + " " + akt_rendeles_szam + "\n"
            blokkfejlec2 = blokkfejlec1 + (globals.curtime() + "\n")
            blokkfejlec2 = blokkfejlec2 + (App.szava("Pincér:",aktnyelv) + " " + globals.username + "\n")
            if (szamlarendez(b, "blokkpult") == 1) blokkfejlec2 = blokkfejlec2 + (App.szava("Pult:",aktnyelv) + " " + App.helyszinnev + "\n")
            // The header ends with the waiter, the optional counter line and the table name.
            blokkfejlec2 = blokkfejlec2 + (App.szava("",aktnyelv) + " " + asztnev + "\n")
            val blokkfejlec = blokkfejlec2
            // The two joins pick the translated product and packaging names in the ticket
            // language; untranslated or empty entries fall back to the base names.
            sqll = (" LEFT JOIN szavak sz2 ON kiszereles.kiszerelesid = sz2.tablaid AND sz2.tablanev = 'kiszereles' AND sz2.nyelvid = " +
                    aktnyelv + " AND sz2.forditas != '' AND sz2.forditas IS NOT NULL " + " LEFT JOIN szavak sz1 ON termek.termekid = sz1.tablaid AND sz1.tablanev = 'termek' AND sz1.nyelvid = " +
                    aktnyelv + " AND sz1.forditas != '' AND sz1.forditas IS NOT NULL ")
            val nyelvjoin = sqll
            sqll = (" IFNULL(sz1.forditas, termek.nev) AS nev, IFNULL(sz2.forditas, kiszereles.kiszerelesnev) AS kiszerelesnev, " +
                    " IFNULL(rendeles.modositok, '') AS modositok, IFNULL(rendeles.extra_modos, '') AS extra_modos, IFNULL(rendeles.kor_szam, -1) AS kor_szam, " +
                    " rendeles.szek_id AS szek_id ")
            val tetelmezok = sqll
            var vege_i = printerlista.size - 1
            i = 0
            while (i <= vege_i) {
                termeklista = ArrayList<konyhanyomtato.termeknyomtatastype>()
                // With `rendblokkossze` = "1", identical lines are merged and their quantities
                // summed, and also split by seat when `rendvendegbontas` = "1". Otherwise each
                // order row prints as its own line. Every variant sorts by course first, which the
                // course headers below rely on.
                if (b.ertek("rendblokkossze") == "1") {
                    sqll = if (b.ertek("rendvendegbontas") == "1") {
                        "SELECT SUM(rendeles.termek_db) AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " GROUP BY rendeles.ter_ki_id, rendeles.kor_szam, rendeles.menu_id, rendeles.modositok, rendeles.extra_modos, rendeles.szek_id " + " ORDER BY kor_szam, szek_id, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                    } else {
                        "SELECT SUM(rendeles.termek_db) AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " GROUP BY rendeles.ter_ki_id, rendeles.kor_szam, rendeles.menu_id, rendeles.modositok, rendeles.extra_modos " + " ORDER BY kor_szam, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                    }
                } else sqll = "SELECT rendeles.termek_db AS termek_db, " + tetelmezok + tetelfrom + nyelvjoin + tetelwhere + " ORDER BY kor_szam, szek_id, termek.csoport, rendeles.rendelesido, rendeles.rendelesid"
                for (t in af.query(sqll)) {
                    ujtermek = konyhanyomtato.termeknyomtatastype()
                    ujtermek.nev = App.ekezetconvert(t.s("nev"))
                    ujtermek.kiszerelesnev = App.ekezetconvert(t.s("kiszerelesnev"))
                    ujtermek.darab = kds_asztal.dbszoveg(t.d("termek_db"))+""
                    ujtermek.modositok = t.s("modositok")
                    ujtermek.extra_modos = t.s("extra_modos")
                    ujtermek.vendeg = t.d("szek_id").toInt()
                    ujtermek.kor_szam = t.d("kor_szam").toInt()
                    termeklista.add(ujtermek)
                }
                if (printerlista[i].tipus == 1) {
                    // Windows printers cannot be driven from Android; the printer is skipped
                    globals.hiba("KDSUZENET: a Windows nyomtató (tipus 1) Androidon nem támogatott: "+printerlista[i].printernev)
                } else {
                    val blokktorzs = szamlarendez(b, "blokktorzs")
                    var modosbehuzas: Int
                    var torzsbetumeret = betu1
                    var aktkarakterszam = printerlista[i].karakterszam
                    // The body font code divided by 16 picks the size. For 2 the line width is
                    // halved and modifiers are indented by 4; for 3 the width is divided by three
                    // and the indent is 2; any other value, including the fallback 16, gives the
                    // normal width and an indent of 8. A 48-character printer with body code 32
                    // prints 24 characters per line.
                    if (blokktorzs / 16 == 2) {
                        aktkarakterszam = printerlista[i].karakterszam / 2
                        modosbehuzas = 4
                        torzsbetumeret = betu2
                    } else if (blokktorzs / 16 == 3) {
                        aktkarakterszam = printerlista[i].karakterszam / 3
                        modosbehuzas = 2
                        torzsbetumeret = betu3
                    } else modosbehuzas = 8
                    var sorok = ""
                    var aktvendeg = 0
                    var aktkor = -1
                    for (t in termeklista) {
                        // A course header is printed whenever the course number changes, except
                        // for -1, and the guest tracking restarts so the first guest of each
                        // course gets its own header.
                        if (aktkor != t.kor_szam && t.kor_szam != -1) {
                            sorok = sorok + (betu1 + "\n")
                            sorok = sorok + (centeralign + kiemelt + betu2 + App.szava("Fogás") + " " + t.kor_szam + ":" + "\n")
                            sorok = sorok + (betu1 + "\n")
                            sorok = sorok + (sima + leftalign)
                            if (torzsbetumeret != betu1) sorok = sorok + torzsbetumeret
                            aktkor = t.kor_szam
                            aktvendeg = 0
                        }
                        if (aktvendeg != t.vendeg && b.ertek("rendvendegbontas") == "1") {
                            sorok = sorok + (centeralign + kiemelt + betu2 + App.szava("Vendég") + t.vendeg + ":" + "\n")
                            sorok = sorok + (sima + leftalign)
                            if (torzsbetumeret != betu2) sorok = sorok + torzsbetumeret
                            aktvendeg = t.vendeg
                        }
                        // Names are wrapped to the line width minus the 6-character quantity
                        // column; with 24 characters per line that leaves 18 for the name.
                        val termek = konyhanyomtato.darabolas(t.nev, aktkarakterszam - 6)
                        for (k in termek.indices) {
                            // the quantity stands in a 6 character wide column in front of the first line
                            var sor = if (k == 0) t.darab else "      "
                            while (sor.length < 6) sor = "$sor "
                            sor = sor + termek[k]
                            if (k == (termek.size - 1)) {
                                if (t.kiszerelesnev.trim() != "") {
                                    // The packaging name goes after the last name line if it fits.
                                    // A 20-character line plus a 5-character name and a space
                                    // makes 26 > 24, so the name moves to its own line, indented
                                    // by 6.
                                    if ((sor.length + t.kiszerelesnev.length + 1) > aktkarakterszam) sorok = sorok + (sor + "\n" + "      " + kiemelt + torzsbetumeret + t.kiszerelesnev + sima + torzsbetumeret + "\n")
                                    else sorok = sorok + (sor + " " + kiemelt + torzsbetumeret + t.kiszerelesnev + sima + torzsbetumeret + "\n")
                                } else sorok = sorok + (sor + "\n")
                            } else sorok = sorok + (torzsbetumeret + sor + "\n")
                        }
                        if (t.modositok == "" && t.extra_modos == "") continue
                        val modosstring = ArrayList<String>()
                        if(t.modositok.trim() != "")
                        {
                            // Modifier ids are read from the first token and separated by commas.
                            // The query seeded with -1 is extended by one UNION ALL row for each
                            // numeric id, and rows are then counted per modifier, so ids "5,5,7"
                            // give two entries showing counts 2 and 1.
                            val modid = t.modositok.split(*charArrayOf())[0].split(',')
                            var sql777 = "SELECT -1 AS modosito_id "
                            for (dom in modid)
                            {
                                val id = dom.trim().toLongOrNull()
                                if (id != null) sql777 = "$sql777 UNION ALL SELECT $id"
                            }
                            sql777 = "SELECT modositok.modosito_nev || '(' || SUM(1) || ')' AS modnev FROM (${sql777}) t " +
                                    " JOIN modositok ON modositok.modositoid = t.modosito_id" +
                                    " GROUP BY modositok.modositoid"

                            adatbazis.ExecuteReader(db2, sql777).use { c ->
                                while (c.moveToNext()) modosstring.add(adatbazis.mezo(c, "modnev"))
                            }
                        }
                        if(t.extra_modos != "")
                        {
                            modosstring.add(t.extra_modos)
                        }
                        for(dom in modosstring)
                        {
                            val modreshossz = konyhanyomtato.darabolas(App.ekezetconvert(dom),aktkarakterszam-modosbehuzas)
                            for(sor in modreshossz)
                            {
                                sorok = sorok + (" ".repeat(modosbehuzas) + sor + "\n")
                            }
                        }
                    }
                    if (sorok != "") {
                        // The separator line is as long as the printer's full character count and
                        // is printed in the normal font.
                        val vonal = betu1 + "-".repeat(max(0, printerlista[i].karakterszam)) + "\n"
                        // Ticket layout: code page and alignment, blank lines before, header in
                        // the header font, separator, body in the body font, blank lines after,
                        // then the cut.
                        parama = kodlap + leftalign
                        for (dom in 0 until printerlista[i].eleje_sor_szam) {
                            parama = parama + "\n"
                        }
                        fejlecbetu = szamlarendez(b, "blokkfejlec")

                        when (fejlecbetu / 16) {
                            2 -> {
                                parama = parama + (betu2)
                            }
                            3 -> {
                                parama = parama + (betu3)
                            }
                            else -> {
                                parama = parama + (betu1)
                            }
                        }
                        parama = parama + (blokkfejlec + vonal)
                        parama = parama + (sima + torzsbetumeret)
                        parama = parama + sorok
                        for (dom in 0 until printerlista[i].vege_sor_szam) {
                            parama = parama + "\n"
                        }
                        parama = parama + vag
                        // Nothing is sent when the item query returned no rows.
                        if (!termeklista.isEmpty()) {
                            konyhanyomtato.nyomtatas(this,konyhanyomtato.stringtoprinterformat(parama), printerlista[i], 1)
                        }
                    }
                }
                ++i
            }
        } catch (e0: Exception) {
            globals.hiba("printing " + e0.message + " " + globals.stacktrace(e0) + sqll)
        } finally {
            af?.close()
        }
    }

    // Rebuilds a comma separated id list from its numeric entries only.
    private fun rendelesidLista(idk: String): String {
        // Keeps only the entries that parse as numbers after spaces and single quotes are trimmed.
        // For example, "-1, '12',abc,13" becomes "-1,12,13".
        return idk.split(',')
            .mapNotNull { it.trim().trim('\'').trim().toLongOrNull() }
            .joinToString(",")
    }

    /**
     * Top bar: the status text on the left, the logo (its flag is true while online) and the
     * summary and back buttons on the right, and paging arrows in the middle around the title.
     */
    @Composable
    private fun felsosav(){
        Box(modifier=Modifier.fillMaxWidth().padding(horizontal=5.dp).height(66.dp)
            .clip(RoundedCornerShape(topStart=0.dp,topEnd=0.dp,bottomStart=5.dp,bottomEnd=5.dp))
            .background(fruitszin.menuszurke),contentAlignment=Alignment.TopStart)
        {
            Text(idom,modifier=Modifier.padding(start=5.dp),fontSize=12.sp,fontWeight=FontWeight.Bold,color=Color.Black)
            Row(modifier=Modifier.fillMaxSize(),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top) {
                fruitlogo(utolsoonline>0,{ logoutablak = true })
                Spacer(modifier=Modifier.weight(1f))
                Box(modifier=Modifier.padding(top=felsosav.gombteto)){
                    FeketeGomb(App.szava("Összesítés"),true,150,40,selected=kdsosszegzesaktiv,onClick={ kdsosszegzes_Click() })
                }
                Spacer(Modifier.width(10.dp))
                Box(modifier=Modifier.padding(top=felsosav.gombteto)){
                    FeketeGomb(App.szava("Vissza"),true,150,40,onClick={ vissza_Click() })
                }
                Spacer(Modifier.width(5.dp))
            }
            Row(modifier=Modifier.align(Alignment.TopCenter).padding(top=10.dp).height(50.dp),
                horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically) {
                lapozo(true,balralathato,balraszam,{ kds_balra_Click(true) })
                Text(App.szava("KDS"),fontSize=22.sp,fontWeight= FontWeight.Bold,color=fruitszin.sotetszurke,modifier=Modifier.padding(horizontal=10.dp))
                lapozo(false,jobbralathato,jobbraszam,{ kds_balra_Click(false) })
            }
        }
    }

    @Composable
    private fun fogrid()
    {
        BoxWithConstraints (Modifier.fillMaxSize()) {
            // one column per ~250 dp of available width, at least one
            val oszlszam = max(1, (this.maxWidth.value / 250f).roundToInt()); LaunchedEffect(oszlszam, block = FogridCreateTable(this@kds, oszlszam))
            val al = asztallista
            // The column count here comes from the current card list, which may still reflect the
            // old width until it is rebuilt.
            val oszl = al.count()/2
            Row (Modifier.fillMaxSize(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top)
            {
                for (i in 0..oszl-1)
                {
                    // first half of the list fills the upper row, second half the lower row
                    val bal = al[i]; val jobb = al[i + oszl]
                    Column(Modifier.weight(1f).fillMaxHeight().padding(start = if (i == 0) { 0.dp } else { 2.dp }, end = if (i == oszl-1 && oszl > 1) { 0.dp } else { 3.dp }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Keyed on the card pair, so a rebuilt card list gets fresh composition
                        // state.
                        key(bal, jobb) {
                            if (bal.lathato && bal.sorspan == 3) { bal.felulet(Modifier.fillMaxSize()) } else
                            {
                                Box (Modifier.weight(1f).fillMaxWidth(),contentAlignment = Alignment.TopStart){ if (bal.lathato) { bal.felulet(Modifier.fillMaxSize()) } }
                                Spacer(Modifier.height(5.dp))
                                Box (Modifier.weight(1f).fillMaxWidth(),contentAlignment = Alignment.TopStart){ if (jobb.lathato) { jobb.felulet(Modifier.fillMaxSize()) } }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The page number and arrows change at once. The page's cards are queried in the background
     * and applied later from a snapshot of the list, the column count and the requested page.
     */
    private fun aktoldalbeallit(oldal: Int) {
        try {
            aktoldale = oldal
            oldalfrissit()
            // With no cards yet, only the page number is stored; loading waits for
            // `kdsasztalletrehoz`.
            if (oszlopok == 0) return
            val lista = kds_asztalrendeles
            val oszl = oszlopok
            val sablon = kdstermsablon
            hatterben {
                if (!kdsolvashato()) return@hatterben
                val af = kdsforras()
                val adat = try {
                    oldallekerdez(af, lista, oldal, oszl, sablon)
                } finally {
                    af.close()
                }
                ui(AktoldalbeallitApply(lista, this, oszl, oldal, adat))
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Loads the template first if none has been loaded yet. The requested page is kept so that a
     * later column change reloads the same page.
     */
    fun fullbetolt(oldalszam: Int) {
        try {
            if (kdstermsablon == "") kdssablonbetolt()
            kertoldal = oldalszam
            if (oszlopok == 0) return
            // The template, summary flag, summary type and column count are captured now and
            // passed into the background load as one snapshot.
            hatterben(KdsFullbetoltLoad(oldalszam, this, kdstermsablon, kdsosszegzesaktiv, osszesitespanel.osszegzestipus, oszlopok))
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    internal fun Asztal_timer_Tick() {
        try {
            // Skipped while a popup is open, so cards do not change under it, and while the
            // previous tick's task is still queued or running.
            if (popupnyitva || timerfut) return
            if (oszlopok == 0) return
            val regi = kds_asztalrendeles
            val akt = aktoldale
            val oszl = oszlopok
            val sablon = kdstermsablon
            val most = System.currentTimeMillis()
            // Only cards whose details are over 30 s old are re-queried; cards updated recently by
            // a socket signal are left alone.
            val frissitendo = asztallista.filter { it.asztalrendelesid != -1L && most - it.utolsofrissit > 30000L }
                .map { it.asztalrendelesid }
            val osszegzes = kdsosszegzesaktiv
            val tipus = osszesitespanel.osszegzestipus
            timerfut = true
            hatterben {
                try {
                    if (!kdsolvashato()) return@hatterben
                    val af = kdsforras()
                    try {
                        val uj = try {
                            af.query(kdsasztalsql(af, sablon)).map { kdsasztalsor(it) }
                        } catch (ex: Exception) {
                            globals.hiba(ex.message + globals.stacktrace(ex)); return@hatterben
                        }
                        var nemjo = false
                        var aktoldalnemjo = false
                        // The new list is compared with the old one by position. With akt=2 and
                        // oszl=3, differences at indexes 6..11 fall on the shown page and force a
                        // full reload, while differences elsewhere only change the paging data.
                        for (i in 0 until maxOf(uj.size, regi.size)) {
                            if (i >= uj.size || i >= regi.size
                                || uj[i].kds_asztalrendelesid != regi[i].kds_asztalrendelesid
                            ) {
                                nemjo = true
                                if ((akt - 1) * oszl * 2 <= i && i <= akt * oszl * 2 - 1) aktoldalnemjo = true
                            }
                        }
                        if (aktoldalnemjo) { // az aktuális oldalon változott -> teljes újratöltés
                            ui(AsztalTimerTickFullLoad(this))
                            return@hatterben
                        }
                        var adat: Map<Long, kdsasztaladat>? = null
                        var osszeg: List<kdstermektype>? = null
                        // The details and the summary are fetched only when at least one card is
                        // stale; otherwise just the list is applied.
                        if (frissitendo.isNotEmpty()) {
                            adat = kds_asztal.lekerdez(af, frissitendo, sablon)
                            if (osszegzes) osszeg = kdsosszegzeslekerdez(af, uj, sablon, tipus)
                        }
                        ui(AsztalTimerTickApply(nemjo, regi, this, oszl, uj, adat, osszeg))
                    } finally {
                        af.close()
                    }
                } finally {
                    timerfut = false
                }
            }
        } catch (ex: Exception) {
            timerfut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Re-queries one card's details and applies them through the same card path, which can still
     * trigger a full reload when a card becomes empty.
     */
    internal fun kdsasztalfrissit(id: Long) {
        val sablon = kdstermsablon
        hatterben {
            if (!kdsolvashato()) return@hatterben
            val af = kdsforras()
            val adat = try {
                kds_asztal.lekerdez(af, listOf(id), sablon)
            } finally {
                af.close()
            }
            ui(KdsAsztalFrissitKartyak(this, adat))
        }
    }

    // Új vagy módosult asztalrendelések: a kártyák és az összegzés frissítése a háttérben
    fun frissit(asztal_frissit: List<Long>) {
        try {
            val idk = ArrayList(asztal_frissit)
            hatterben {
                // Nyitott popup alatt legfeljebb 20 x 0,5 mp-ig várunk
                var proba = 0
                // Waits at most 20 × 0.5 s = 10 s for an open popup to close, then continues
                // anyway. Because this sleep runs on the single background worker, other queued
                // loads wait too.
                while (popupnyitva && proba < 20) {
                    Thread.sleep(500)
                    proba++
                }
                if (!kdsolvashato()) return@hatterben
                // a listán még nem szereplő asztalrendelés érkezett: a lista újraolvasása
                val kint = kds_asztalrendeles.map { it.kds_asztalrendelesid }.toHashSet()
                // An id that is not yet in the list means a new order arrived, so the list is
                // reloaded. The cards that already exist are still refreshed below.
                if (idk.any { it !in kint }) ui(FrissitReload(this))
                // Csak azokat kérdezzük le újra, amelyeknek van kártyája
                val kartyak = asztallista
                // Ids without a visible card are dropped and duplicates removed, so only visible
                // cards are queried once each.
                val kell = idk.filter { id -> kartyak.any { it.asztalrendelesid == id } }.distinct()
                val osszegzes = kdsosszegzesaktiv
                // Nothing to query when no listed card is affected and the summary is off.
                if (kell.isEmpty() && !osszegzes) return@hatterben
                val lista = kds_asztalrendeles
                val sablon = kdstermsablon
                val tipus = osszesitespanel.osszegzestipus
                val af = kdsforras()
                var adat: Map<Long, kdsasztaladat>? = null
                var osszeg: List<kdstermektype>? = null
                try {
                    if (kell.isNotEmpty()) adat = kds_asztal.lekerdez(af, kell, sablon)
                    if (osszegzes) osszeg = kdsosszegzeslekerdez(af, lista, sablon, tipus)
                } finally {
                    af.close()
                }
                ui(FrissitApply(this, adat, osszeg))
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Applies a freshly queried summary; called on the UI thread from `kdsosszegzesfrissit`.
     */
    private fun kdsosszegzesfrissit(osszeg: List<kdstermektype>) = KdsOsszegzesFrissit(this, osszeg)()

    @Composable
    private fun felulet() {
        // The state popup and the logout dialog are drawn last in the outer box, so they sit above
        // the grid and the summary panel.
        Box(Modifier.fillMaxSize().background(fruitszin.halvanyszurke)) {
            Column(Modifier.fillMaxSize()) {
                felsosav()
                Row(Modifier.fillMaxSize().padding(5.dp)) {
                    Box(Modifier.weight(1f).fillMaxHeight()) { fogrid() }
                    // The summary panel takes a fixed 300 dp on the right only while active, so
                    // the grid width and with it the column count change when it is toggled.
                    if (kdsosszegzesaktiv) osszesitespanel.felulet(Modifier.width(300.dp).fillMaxHeight().padding(start = 5.dp))
                }
            }
            kdspopupablak?.felulet()
            if (logoutablak) felugro(400, 180) {
                Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.SpaceBetween, Alignment.CenterHorizontally) {
                    Text(App.szava("Kijelentkezés"), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        kisgomb(App.szava("Igen"), 150, onClick = FeluletLogoutConfirm(this@kds))
                        kisgomb(App.szava("Mégsem"), 150, onClick = FeluletLogoutCancel(this@kds))
                    }
                }
            }
        }
    }

    @Composable
    private fun lapozo(balra: Boolean, lathato: Boolean, szam: String, katt: () -> Unit) {
        // The pressed state survives recomposition. `rememberUpdatedState` lets the pointer
        // handler, restarted only when `lathato` changes, still call the newest click lambda.
        val nyomva = remember { mutableStateOf(false) }
        val aktkatt = rememberUpdatedState(katt)
        Box(Modifier.size(50.dp).pointerInput(lathato, KdsLapozoPointerInput(lathato, nyomva, aktkatt)),
            contentAlignment = Alignment.Center) {
            // When hidden, the box still takes its 50 dp but draws nothing.
            if (lathato) {
                Canvas(Modifier.fillMaxSize(), onDraw = KdsLapozoDraw(balra, nyomva))
                Text(szam, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

}

// A kattintás-folyamatok lépései (kds.4): a kiírás a háttérszálon, az utána-lépés a UI-szálon fut.
private fun lezarIras(reader: kds, arid: Long, sablon: String) = LezarClickedWrite(reader, arid, sablon)()
/**
 * Follow-up after closing a table order; each step below builds the matching step object and runs
 * it at once.
 */
private fun lezarUtana(reader: kds) = LezarClickedReload(reader)()
/**
 * Gets only the ids that were unreceived, while the state and issue steps get the full id list of
 * the course.
 */
private fun korFogadatlanUtana(lista: ArrayList<kdstermektype>, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek: String) =
    KorClickedRender(lista, akt, reader, arid, nev, rsz, rendelesidek)()
private fun korSikerIras(reader: kds, arid: Long, siker: Int, rendelesidek_total: String) = KorClickedLog(reader, arid, siker, rendelesidek_total)()
private fun korSikerUtana(lista: ArrayList<kdstermektype>, siker: Int, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek_total: String) =
    KorClickedSetStatus(lista, siker, akt, reader, arid, nev, rsz, rendelesidek_total)()
private fun korNegyIras(reader: kds, arid: Long, rendelesidek_total: String) = KorClickedSetPrinted(reader, arid, rendelesidek_total)()
private fun korNegyUtana(lista: ArrayList<kdstermektype>, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek_total: String) =
    KorClickedFinish(lista, reader, arid, nev, rsz, rendelesidek_total)()
/**
 * Header counterparts of the course steps, covering the items of every course of the card.
 */
private fun fejlecFogadatlanUtana(osszes: ArrayList<kdstermektype>, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek: String) =
    FejlecClickedRender(osszes, akt, reader, arid, nev, rsz, rendelesidek)()
private fun fejlecSikerIras(reader: kds, arid: Long, siker: Int, rendelesidek_total: String) = FejlecClickedLog(reader, arid, siker, rendelesidek_total)()
private fun fejlecSikerUtana(osszes: ArrayList<kdstermektype>, siker: Int, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek_total: String) =
    FejlecClickedSetStatus(osszes, siker, akt, reader, arid, nev, rsz, rendelesidek_total)()
private fun fejlecNegyIras(reader: kds, arid: Long, rendelesidek_total: String) = FejlecClickedSetPrinted(reader, arid, rendelesidek_total)()
private fun fejlecNegyUtana(osszes: ArrayList<kdstermektype>, reader: kds, arid: Long, nev: String, rsz: String, rendelesidek_total: String) =
    FejlecClickedFinish(osszes, reader, arid, nev, rsz, rendelesidek_total)()
/**
 * Single-item steps, keyed by one order id instead of an id list.
 */
private fun kdsAsztalSorUtana(termek: kdstermektype, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rid: Long) =
    KdsAsztalSorClicked2(termek, akt, reader, arid, nev, rsz, rid)()
private fun kdsAsztalSorSikerIras(reader: kds, arid: Long, siker: Int, rid: Long) = KdsAsztalSorClicked3Step1(reader, arid, siker, rid)()
private fun kdsAsztalSorSikerUtana(termek: kdstermektype, siker: Int, akt: kds_asztal, reader: kds, arid: Long, nev: String, rsz: String, rid: Long) =
    KdsAsztalSorClicked3Step2(termek, siker, akt, reader, arid, nev, rsz, rid)()
private fun kdsAsztalSorNegyIras(reader: kds, arid: Long, rid: Long) = KdsAsztalSorClicked3Step3(reader, arid, rid)()
private fun kdsAsztalSorNegyUtana(termek: kdstermektype, reader: kds, arid: Long, nev: String, rsz: String, rid: Long) =
    KdsAsztalSorClicked3Step4(termek, reader, arid, nev, rsz, rid)()
