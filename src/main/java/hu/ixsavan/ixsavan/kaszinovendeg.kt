/*
 * Shows the casino's guests as cards and their open table orders as a side list, and closes those
 * orders. frissites reads the open orders on a background thread and drops ids that are in zarva.
 * It then publishes the rows to nyitottsorok on the UI thread, where racsfrissit rebuilds both
 * state lists from them and from App.kaszino's guest list. felulet calls frissites again whenever
 * the kaszino valtozas counter changes. A close is confirmed by dialog and run by zaras on another
 * thread, and fut blocks further closes until it ends and triggers a fresh read.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kaszinó vendégek: a háttérszerver vendéglistája kártyákon (fénykép, név, grade), a vendégek nyitott
 * számlái, rendezés, a számlák lezárása a kaszinó fizetőeszközével (egy vendégé vagy mind), kijelentkezés.
 */
class kaszinovendeg : FruitForm() {

    /**
     * kezdoido is the start time of the guest's first row in nyitottsorok order, or empty when
     * szamlak, the count of that guest's open rows, is 0.
     */
    class racselem(val uuid: String, val nev: String, val grade: String, val portrait: String, val kezdoido: String, val szamlak: Int)

    /**
     * egyebinfos carries the guest uuid, which the selection handler uses to pick that guest's
     * rows.
     */
    class nyitottkaszinotype(val nev: String, val egyebinfos: String)

    /**
     * Snapshot lists so Compose redraws on change; they are only modified on the UI thread.
     */
    private val vendegek = mutableStateListOf<racselem>()
    private val nyitottszamlak = mutableStateListOf<nyitottkaszinotype>()
    // a nyitott kaszinós asztalrendelések sorai (asztalrendelesid, kaszino_uuid, kezdoido, asztalnev)
    @Volatile private var nyitottsorok: List<Map<String, String>> = emptyList()
    // itt lezárt, de a forrásban (szerveren) még nyitottként látszó rendelések
    private val zarva = HashSet<Long>()
    /**
     * Uuid of the highlighted card, set by a card click or a row selection; the matching card gets
     * a 3dp border.
     */
    var utolsokijeloltuid by mutableStateOf("")
    /**
     * 0 sorts by open time, 1 by name; a change also re-runs the grid scroll effect.
     */
    private var rendezes by mutableIntStateOf(0)
    var logoutablak by mutableStateOf(false)
    /**
     * True while zaras runs: it disables the close actions and shows the wait overlay.
     */
    private var fut by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { felulet() }
    }

    /** A nyitott kaszinós számlák újraolvasása (szerverről, ha online, különben helyben). */
    fun frissites() {
        Thread({
            try {
                val af = adatforras.megnyitforgalmi()
                // The data source is closed in finally even when the query throws. IFNULL keeps
                // kezdoido and the table name as strings, and the name falls back from nev to
                // virt_nev.
                val sorok = try {
                    af.query("SELECT asztalrendelesid, kaszino_uuid, IFNULL(kezdoido, '') AS kezdoido, IFNULL(IFNULL(nev, virt_nev), '') AS asztalnev " +
                            "FROM asztal_rendeles LEFT JOIN asztal ON asztalid = asztal_id WHERE (status IS NULL OR status = 1) AND IFNULL(kaszino_uuid, '') <> ''")
                } finally {
                    af.close()
                }
                // The lock is needed because the zaras thread adds to zarva at the same time.
                // filterNot drops the rows that the predicate matches, and the sort fixes the
                // order that racsfrissit relies on.
                val nyitott = synchronized(zarva) { sorok.filterNot(OpenedFilterPredicate(zarva)) }.sortedWith(OpenedStartComparator<Any>())
                // State is only replaced on the UI thread, so the Compose lists are never changed
                // from the worker.
                runOnUiThread {
                    nyitottsorok = nyitott
                    racsfrissit()
                }
            } catch (ex: Exception) {
                // On failure the error is reported and the screen keeps showing the previous rows.
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }, "kaszinovendeg").start()
    }

    /** Kártyák és számlasorok a vendéglistából és a nyitott számlákból; rendezes 0 = nyitás ideje, 1 = név. */
    private fun racsfrissit() {
        // With no kaszino object the grid is empty and the rows show the raw uuid instead of a
        // name.
        val k = App.kaszino
        val lista = ArrayList<racselem>()
        for (v in k?.vendeglista ?: emptyList()) {
            // Guests without a uuid get no card.
            val uuid = v.uuid ?: continue
            val sajat = nyitottsorok.filter { it.s("kaszino_uuid") == uuid }
            // The name is trimmed so that a missing part leaves no stray space: lastname "A" with
            // firstname null gives "A".
            lista.add(racselem(uuid, "${v.lastname ?: ""} ${v.firstname ?: ""}".trim(), v.grade ?: "", v.portrait ?: "",
                sajat.firstOrNull()?.s("kezdoido") ?: "", sajat.size))
        }
        // Mode 0 puts guests with open orders first, because false sorts before true. It then
        // compares kezdoido as plain strings and finally the name. Guests without orders all have
        // an empty kezdoido and so end up ordered by name.
        if (rendezes == 0) lista.sortWith(compareBy<racselem> { it.szamlak == 0 }.thenBy { it.kezdoido }.thenBy { it.nev })
        else lista.sortBy { it.nev }
        vendegek.clear()
        vendegek.addAll(lista)
        nyitottszamlak.clear()
        for (sor in nyitottsorok) {
            val uuid = sor.s("kaszino_uuid")
            // The row text is the five characters after the first space of kezdoido, so "d
            // 14:37:12" gives "14:37". A value with no space is used from its start. Next come the
            // converted table name and the guest's name, or the uuid.
            nyitottszamlak.add(nyitottkaszinotype("${sor.s("kezdoido").substringAfter(' ').take(5)} ${App.ekezetconvert(sor.s("asztalnev"))} ${k?.nev(uuid) ?: uuid}", uuid))
        }
    }

    /**
     * tipus comes from the sort icons (0 or 1); the lists are rebuilt without querying again.
     */
    fun FruitBorder_Click(tipus: Int) {
        rendezes = tipus
        racsfrissit()
    }

    /** Számlasor: a vendég kijelölése, majd kérdés után a vendég nyitott számláinak lezárása. */
    fun nyitottszamlak_SelectionChange(sor: nyitottkaszinotype) {
        // The selection is taken even while a close is running, but the dialog is not shown then.
        utolsokijeloltuid = sor.egyebinfos
        if (fut) return
        // Answer 1 is yes; the guest's rows are filtered from nyitottsorok as it is when the
        // answer arrives.
        App.uzenet(this, App.szava("Lezárja a vendég számláit?") + "\n" + sor.nev, msgtipus.IgenNem) {
            if (it == 1) zaras(nyitottsorok.filter { s -> s.s("kaszino_uuid") == sor.egyebinfos })
        }
    }

    fun mindenzar_indit() {
        // Does nothing while a close runs or when there are no open rows.
        if (fut || nyitottsorok.isEmpty()) return
        App.uzenet(this, App.szava("Lezárja az összes nyitott számlát?"), msgtipus.IgenNem) { if (it == 1) zaras(nyitottsorok) }
    }

    /** A számlák fizetése egyenként a kaszinopenznem fizetőeszközzel (pénztárgépen nyomtatva), háttérszálon. */
    private fun zaras(sorok: List<Map<String, String>>) {
        // Set on the UI thread before the worker starts, so a second tap cannot start a parallel
        // close.
        fut = true
        // A missing or non-numeric setting gives payment type 0.
        val penznem = App.beallitasok?.ertek("kaszinopenznem")?.toLongOrNull() ?: 0L
        Thread({
            try {
                for (sor in sorok) {
                    // Orders are paid one by one; an exception ends the loop and leaves the
                    // remaining orders open.
                    val id = sor.d("asztalrendelesid").toLong()
                    val af = asztalfeltolt(id, ReloadTables())
                    af.asztalfeltoltes()
                    af.fizetes(penznem, App.kaszino?.vendeguid)
                    // The id goes into zarva only when the local database shows status "2", so
                    // later reads hide that order even if the source still lists it as open.
                    if (adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id) == "2")
                        synchronized(zarva) { zarva.add(id) }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                // Runs on success or failure: fut is cleared and the list is read again.
                runOnUiThread {
                    fut = false
                    frissites()
                }
            }
        }, "kaszinozaras").start()
    }

    fun logout_igen() {
        logoutablak = false
        // Open messages are closed first, then MainWindow is brought forward with the activities
        // above it cleared.
        msg.bezarmind(this)
        startActivity(Intent(this, MainWindow::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    @Composable
    fun vendegkartya(elem: racselem, kepmeret: Int) {
        // The photo is looked up by its portrait key; when it is missing, a grey box of the same
        // size stands in.
        val kep = App.kaszino?.fenykepek?.get(elem.portrait)
        // The border is 3dp for the selected guest, and green when the guest has open orders.
        Column(Modifier.padding(5.dp).width(kepmeret.dp).FruitHatter(0)
            .border(if (elem.uuid == utolsokijeloltuid) 3.dp else 1.dp, if (elem.szamlak > 0) fruitszin.zold else fruitszin.panelszurke, RoundedCornerShape(5.dp))
            .clickable { utolsokijeloltuid = elem.uuid }.padding(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 5dp of padding on each side leaves kepmeret-10: a 180dp card holds a 170dp image.
            if (kep != null) Image(kep, null, Modifier.size((kepmeret - 10).dp))
            else Box(Modifier.size((kepmeret - 10).dp).background(fruitszin.panelszurke))
            Text(elem.nev, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(elem.grade, fontSize = 14.sp, maxLines = 1)
        }
    }

    @Composable
    private fun felulet() {
        // a poller minden lista- és képfrissítésekor újrarajzol és a számlákat is újraolvassa
        val valtozas = App.kaszino?.valtozas?.intValue ?: 0
        // Reading valtozas during composition makes each change restart this effect and re-read
        // the orders.
        LaunchedEffect(valtozas) { frissites() }
        val racsallapot = rememberLazyListState()
        LaunchedEffect(rendezes) { vendegracsScroll(racsallapot) }
        Box(Modifier.fillMaxSize().background(fruitszin.sotetszurke)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().height(66.dp).background(fruitszin.menuszurke), verticalAlignment = Alignment.CenterVertically) {
                    // The online flag is true only when onlinee() returns 1; tapping the logo asks
                    // for logout.
                    fruitlogo(App.szinkronszerv?.onlinee() == 1, { logoutablak = true })
                    for (t in 0..1)
                        // Icon 0 is the time sort and icon 1 the name sort; the active one is
                        // drawn green.
                        Canvas(Modifier.size(50.dp).padding(5.dp).clickable(onClick = SortIconClick(this@kaszinovendeg, t)),
                            onDraw = SortIconDraw(if (rendezes == t) fruitszin.zold else Color.Gray, t))
                    Box(Modifier.weight(1f))
                    // Enabled only when no close is running and there is at least one open row.
                    FeketeGomb(App.szava("Mindent zár"), !fut && nyitottszamlak.isNotEmpty(), 220, 50, kiemelt = true, onClick = CloseAllClick(this@kaszinovendeg))
                }
                Row(Modifier.fillMaxSize()) {
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                        // Column count is floor(width/200) with at least 1: 650dp gives 3 columns
                        // and 150dp gives 1.
                        val oszlopszam = maxOf(1, (maxWidth.value / 200f).toInt())
                        // Ceiling division: 7 guests in 3 columns need 3 rows.
                        val sorok = (vendegek.size + oszlopszam - 1) / oszlopszam
                        LazyColumn(Modifier.fillMaxSize(), state = racsallapot) {
                            KaszinovendegVendegracsItems(sorok, oszlopszam, vendegek, this@kaszinovendeg, 180)(this)
                        }
                    }
                    LazyColumn(Modifier.width(360.dp).fillMaxHeight().background(fruitszin.halvanyszurke)) {
                        // The right-hand panel is 360dp wide and lists one row per open order.
                        items(nyitottszamlak.size) { i -> OpenedRowItem(nyitottszamlak, this@kaszinovendeg)(this, i) }
                    }
                }
            }
            // Logout dialog, shown after a tap on the logo.
            if (logoutablak) felugro(420, 160) {
                Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.SpaceBetween) {
                    Text(App.szava("Biztosan kijelentkezik?"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        kisgomb(App.szava("Igen"), 150, onClick = LogoutConfirm(this@kaszinovendeg))
                        kisgomb(App.szava("Nem"), 150, onClick = LogoutDismiss(this@kaszinovendeg))
                    }
                }
            }
            // Covers the screen while a close is running.
            keremvarjon(fut)
        }
    }
}
