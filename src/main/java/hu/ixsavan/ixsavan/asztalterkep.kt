/*
 * Draws the current floor's tables on a map with a fixed logical width of 1024 units, coloured by
 * open-order state and framed by reservation status. betolt reloads tables, VIP customers and the
 * online flag from the local database. It then calls emeletfrissites to rebuild floor names and
 * per-floor open counts and, when reservations are active, refreshes them into foglalt and
 * foglalasiido through a callback. In edit mode taps and drags change tables only in memory and
 * set kellment; leaving edit mode writes just those rows in one transaction and starts an
 * immediate sync. The aktivasztal setter keeps the selection, table highlight and VIP list
 * selection in step.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Asztaltérkép: emeletek fülei, az emelet asztalai állapotszínnel, koppintásra az asztal rendelése,
 * szerkesztő módban az asztalok mozgatása, alakja és VIP-je.
 */
class asztalterkep : FruitForm() {

    /**
     * Holds no state, so the outline can be built without an activity instance.
     */
    companion object {
        /** Az asztal alakja: 2 ellipszis, 3 lekerekített téglalap, egyébként téglalap. */
        fun alakpath(tipus: Int, w: Float, h: Float): Path {
            val p = Path()
            when (tipus) {
                2 -> p.addOval(Rect(0f, 0f, w, h))
                // The corner radius is a quarter of the shorter side: an 80 × 60 table gets a
                // radius of 15.
                3 -> p.addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(min(w, h) / 4f)))
                else -> p.addRect(Rect(0f, 0f, w, h))
            }
            return p
        }
    }

    /**
     * SQL fragment that sets the sync flag on save: 2 and NULL stay, 1 becomes 2, 3 and 4 become
     * 4. Any other value becomes NULL because the CASE has no ELSE.
     */
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    // A foglalások színei (Tableverzum.kt sorháttereivel egyezően: 420 piros, 601 sárga, 610 zöld)
    val foglaltpiros = Color(255, 165, 123)
    val foglaltsarga = Color(247, 249, 178)
    val foglaltzold = Color(120, 253, 163)

    // A térkép logikai mérete; a szélesség rögzített, a magasság a kijelző arányából jön
    var terkepszel = 1024.0
    /**
     * Recomputed on every composition of the map box as the available height divided by the scale;
     * a 1280 × 700 dp box gives scale 1.25 and a height of 560 units.
     */
    var terkepmag = 600.0

    /**
     * Compose state, so the edit panel, gesture handlers and long-press option recompose when it
     * changes; onResume also reads it to skip reloading.
     */
    var szerkesztes by mutableStateOf(false)
    /**
     * Told about the old and new floor by emeletvalt before aktemelet changes.
     */
    val terkepall = terkepnagyitas()
    val tableverzum = Tableverzum()

    // 0. elem nem jelenik meg, a fülek 1-től számoznak, mint az asztal.emelet
    var emeletnevtomb by mutableStateOf(listOf<String>())
    /**
     * Entry e counts tables on floor e whose status is above 1, meaning an open order or a
     * pre-receipt.
     */
    var nyitottasztalszam by mutableStateOf(listOf<Int>())
    /**
     * Always a tab number from 1; emeletfrissites puts it back to 1 when it falls outside 1 until
     * emeletnevtomb.size.
     */
    var aktemelet by mutableStateOf(1)

    /**
     * Each table's index field equals its position here, which betolt sets; the aktivasztal setter
     * relies on that.
     */
    val asztalok = mutableStateListOf<asztal>()
    var viplista by mutableStateOf(listOf<viptype>())
    /**
     * Index into viplista, or -1 when no VIP is highlighted.
     */
    var vipkijelolt by mutableStateOf(-1)

    /**
     * The reservation seating popup drawn over the map, or null when none is open.
     */
    private var tvpopup by mutableStateOf<tableversumpopupuj?>(null)
    /**
     * The sync service's onlinee result at the last load; a positive value draws the logo as
     * online.
     */
    private var utolsoonline by mutableStateOf(0)

    /**
     * Backing int state for aktivasztal; the setter does more than store the value.
     */
    private val aktivallapot = mutableIntStateOf(-1)
    /** A kijelölt asztal indexe az asztalok listában; a többi asztal kiemelése ilyenkor megszűnik. */
    var aktivasztal: Int
        get() = aktivallapot.intValue
        set(value) {
            // With -1 every table loses its highlight.
            for (a in asztalok) if (a.index != value) a.aktiv = 0
            val vip = asztalok.getOrNull(value)?.avip_id
            // When the selected table's VIP is not in viplista, indexOfFirst gives -1 and no list
            // row is highlighted.
            vipkijelolt = if (vip == null) -1 else viplista.indexOfFirst { it.ugyfelid == vip }
            aktivallapot.intValue = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this instance; onDestroy clears the reference only if it still points here, so
        // a newer instance stays registered.
        App.asztalform = this
        setContent { felulet() }
    }

    override fun onResume() {
        super.onResume()
        globals.aktstack = "asztalterkep"
        // Szerkesztés közben a még nem mentett elrendezést nem írja felül
        if (!szerkesztes) betolt()
    }

    override fun onDestroy() {
        if (App.asztalform === this) App.asztalform = null
        super.onDestroy()
    }

    /**
     * An idle timeout logs out at once, without the confirmation that Back asks for.
     */
    override fun tetlenkilepes() {
        logout_igen()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        kilepes_Click()
    }

    /** Emeletnevek a setting-ből (vesszővel elválasztva, ahogy az alapérték is). */
    fun emeletfrissites() {
        try {
            val s = App.beallitasok?.ertek("emeletnevek") ?: ""
            // Slot 0 is a placeholder so tabs match asztal.emelet: "A,B" gives ["", "A", "B"] with
            // floors 1 and 2. An empty setting gives only [""], so no tabs appear.
            emeletnevtomb = if (s == "") listOf("") else listOf("") + s.split(',')
            if (aktemelet !in 1 until emeletnevtomb.size) aktemelet = 1
            // Recounted here because the number of floors may have changed.
            nyitottszamol()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun nyitottszamol() {
        // One entry per slot of emeletnevtomb, the unused slot 0 included.
        nyitottasztalszam = List(emeletnevtomb.size) { e -> asztalok.count { it.emelet == e && it.status > 1 } }
    }

    /** Asztalok, állapotuk a nyitott asztal_rendeles sorokból (NULL nyitott, 1 előnyugta), VIP-ek, foglalások. */
    fun betolt() {
        try {
            val DB = adatbazis.kapcsolat()
            // Built into a separate list and swapped in at the end, so a failed read leaves the
            // displayed tables unchanged.
            val uj = ArrayList<asztal>()
            // The nyitott subquery is SQL NULL when the table has no open row and 0 when any open
            // row has NULL status. It is 1 only when every open row has status 1.
            val sql = "SELECT asztalid, IFNULL(nev, '') AS nev, IFNULL(posx, 0) AS posx, IFNULL(posy, 0) AS posy, IFNULL(meretx, 70) AS meretx, " +
                " IFNULL(meretz, 70) AS meretz, IFNULL(alakzat, 1) AS alakzat, IFNULL(szek, 0) AS szek, IFNULL(emelet, 1) AS emelet, " +
                " IFNULL(jogszintek, '') AS jogszintek, avip_id, IFNULL(nincsszerviz, 0) AS nincsszerviz, IFNULL(atulkeres, 0) AS atulkeres, " +
                " (SELECT MIN(IFNULL(status, 0)) FROM asztal_rendeles WHERE asztal_id = asztalid AND (status IS NULL OR status = 1)) AS nyitott " +
                " FROM asztal WHERE valid = 1 ORDER BY emelet, nev"
            adatbazis.ExecuteReader(DB, sql).use { c ->
                while (c.moveToNext()) {
                    val a = asztal()
                    // Position in the new list, which the aktivasztal setter and the edit panel
                    // use.
                    a.index = uj.size
                    a.asztal_id = globals.ertekl(c, "asztalid")
                    a.nev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    a.x = adatbazis.mezo(c, "posx").toDouble()
                    a.y = adatbazis.mezo(c, "posy").toDouble()
                    a.w = adatbazis.mezo(c, "meretx").toDouble()
                    a.h = adatbazis.mezo(c, "meretz").toDouble()
                    a.tipus = globals.ertekl(c, "alakzat").toInt()
                    a.szekszam = globals.ertekl(c, "szek").toInt()
                    a.emelet = globals.ertekl(c, "emelet").toInt()
                    a.jogszintek = adatbazis.mezo(c, "jogszintek")
                    // Parsed through Double so text such as "12.0" still gives 12; empty text
                    // means no VIP.
                    a.avip_id = adatbazis.mezo(c, "avip_id").takeIf { it != "" }?.toDouble()?.toLong()
                    a.nincsszerviz = globals.ertekl(c, "nincsszerviz").toInt()
                    a.atulkeres = globals.ertekl(c, "atulkeres").toInt()
                    // 1 szabad (kék), 2 nyitott rendelés (piros), 3 előnyugta kiadva (zöld)
                    a.status = when (adatbazis.mezo(c, "nyitott")) { "" -> 1; "0" -> 2; else -> 3 }
                    uj.add(a)
                }
            }
            val vipek = ArrayList<viptype>()
            // One row per active customer; customers whose szemelyzet is non-zero are left out of
            // the table map's list.
            adatbazis.ExecuteReader(DB, "SELECT ugyfelid, nev FROM vip_szemely JOIN vip_ugyfel ON szemelyid = szemely_id " +
                " WHERE vipinaktiv IS NULL AND (IFNULL(szemelyzet, 0) + 0) = 0 GROUP BY ugyfelid ORDER BY nev").use { c ->
                while (c.moveToNext()) vipek.add(viptype().apply { ugyfelid = globals.ertekl(c, "ugyfelid"); nev = App.ekezetconvert(adatbazis.mezo(c, "nev")) })
            }
            viplista = vipek
            asztalok.clear()
            asztalok.addAll(uj)
            // Old indices pointed into the previous list, so the selection is cleared through the
            // setter, which also resets vipkijelolt.
            aktivasztal = -1
            utolsoonline = App.szinkronszerv?.onlinee() ?: 0
            emeletfrissites()
            // The callback recomputes frames once the reservation data is refreshed.
            if (tableverzum.aktiv()) tableverzum.frissit { foglalasallapotok() }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** A Tableverzum foglalások kerete az asztalokon: 420 piros, 610 zöld, a többi sárga. */
    private fun foglalasallapotok() {
        // Without data it returns before the loop, so the tables keep their previous frames.
        val lista = tableverzum.foglalasok?.data ?: return
        val ido = SimpleDateFormat("HH:mm", Locale.US)
        for (a in asztalok) {
            // Uses the actual table, or the planned table when none is set: tableId null with
            // plannedTableId 7 matches table 7. Only the first non-cancelled match counts.
            val f = lista.firstOrNull { it.canceled == 0 && (it.tableId ?: it.plannedTableId) == a.asztal_id }
            // foglalt is 0 without a reservation, 1 for 420, 3 for 610 and 2 for any other status.
            a.foglalt = when (f?.statusId) { null -> 0; 420 -> 1; 610 -> 3; else -> 2 }
            a.foglalasiido = if (f == null) "" else ido.format(f.reservationDatetime)
        }
    }

    fun emeletvalt(i: Int) {
        if (i == aktemelet) return
        // Called before aktemelet is updated so both the old and the new floor are passed.
        terkepall.emeletvaltas(aktemelet, i)
        aktemelet = i
        // The selected table may be on the other floor, so the selection is dropped.
        aktivasztal = -1
    }

    /** Szerkesztés be; kilépéskor a változott asztalok mentése. */
    fun szerkesztesvalt() {
        try {
            // Entering edit mode changes nothing else; saving happens only when leaving it.
            if (!szerkesztes) {
                szerkesztes = true
                return
            }
            // If saving throws, szerkesztes stays true, so the unsaved layout is kept and can be
            // saved again.
            elrendezesment()
            szerkesztes = false
            aktivasztal = -1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun elrendezesment() {
        // Only tables changed by dragging, shape or VIP edits since the last save.
        val mentendo = asztalok.filter { it.kellment == 1 }
        if (mentendo.isEmpty()) return
        val DB = adatbazis.kapcsolat()
        // All updates commit together or none do. kellment is cleared only after a commit, because
        // an exception skips the reset below.
        DB.beginTransaction()
        try {
            for (a in mentendo)
                // Positions are stored as whole units: x 123.6 is saved as 124.
                adatbazis.ExecuteNonQuery(DB, "UPDATE asztal SET $syncfelcase, posx = ?, posy = ?, alakzat = ?, avip_id = ? WHERE asztalid = ?",
                    a.x.roundToInt(), a.y.roundToInt(), a.tipus, a.avip_id, a.asztal_id)
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        for (a in mentendo) a.kellment = 0
        // The sync runs on a new thread so the UI thread does not wait for it.
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
    }

    fun viplist_Click(i: Int) {
        // Does nothing when no table is selected.
        val a = asztalok.getOrNull(aktivasztal) ?: return
        // A kijelölt VIP újabb érintése törli a hozzárendelést
        if (vipkijelolt == i) {
            vipkijelolt = -1
            a.avip_id = null
        } else {
            vipkijelolt = i
            a.avip_id = viplista[i].ugyfelid
        }
        // Flags the table so the VIP change is written when edit mode ends.
        a.kellment = 1
    }

    /** Az asztal nyitott rendelése (vagy új) a termékfelvételen. */
    fun asztalrajzmup(a: asztal) {
        try {
            // In edit mode a tap only selects or edits, so no order opens.
            if (szerkesztes) return
            // Takes the oldest open order, the lowest id, of the table; with none, -1 is passed
            // on.
            val id = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = ? AND (status IS NULL OR status = 1) ORDER BY asztalrendelesid", a.asztal_id)
                ?.toDoubleOrNull()?.toLong() ?: -1L
            termekfelutes.megnyit(this, id, a.asztal_id, a.szekszam, 1, 0, 0)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Foglalás ültetése az asztalhoz (Tableverzum). */
    private fun foglalaspopup(a: asztal) {
        // The callback always closes the popup and refreshes frames only when siker is 1.
        tvpopup = tableversumpopupuj(this, a.asztal_id) { siker ->
            tvpopup = null
            if (siker == 1) tableverzum.frissit { foglalasallapotok() }
        }
    }

    private fun kilepes_Click() {
        // Logs out only on answer 1.
        App.uzenet(this, App.szava("Biztosan kijelentkezik?"), msgtipus.IgenNem) { if (it == 1) logout_igen() }
    }

    fun logout_igen() {
        try {
            // Saves a pending layout before leaving so edits are not lost.
            if (szerkesztes) szerkesztesvalt()
            msg.bezarmind(this)
            tvpopup = null
            // CLEAR_TOP returns to an existing MainWindow in the task and closes the activities
            // above it.
            startActivity(Intent(this, MainWindow::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Composable
    private fun felulet() {
        BoxWithConstraints(Modifier.fillMaxSize().background(fruitszin.sotetszurke)) {
            // Logical units to dp: a 1280 dp wide screen gives 1.25.
            val scale = maxWidth.value / terkepszel.toFloat()
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().height(66.dp).background(fruitszin.menuszurke), verticalAlignment = Alignment.Top) {
                    fruitlogo(utolsoonline > 0, { kilepes_Click() })
                    AnimatedVisibility(visible = emeletnevtomb.isNotEmpty()) {
                        // The floor tabs appear only after emeletnevtomb has been loaded.
                        AsztalterkepFelsosavLambda(scale, this@asztalterkep)(this)
                    }
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        val arany = maxWidth.value / terkepszel.toFloat()
                        // The height comes from the space left below the 66 dp top bar.
                        terkepmag = maxHeight.value / arany.toDouble()
                        val suruseg = LocalDensity.current.density
                        // Pages are floor numbers 1 to size-1, matching asztal.emelet; each page
                        // draws only the visible tables of its own floor.
                        lapozoterkep(terkepall, aktemelet, (1 until emeletnevtomb.size).toList(), maxWidth, maxHeight,
                            { emeletvalt(it) }, !szerkesztes) { e ->
                            for (a in asztalok) if (a.emelet == e && a.lathato) asztalrajz(a, arany, suruseg)
                        }
                    }
                    // A szerkesztő panel a térkép fölött, hogy az asztalok helye ne változzon
                    if (szerkesztes) Box(Modifier.align(Alignment.TopEnd)) { szerkesztopanel() }
                }
            }
            // Composed last so the popup lies above the map and the edit panel.
            tvpopup?.felulet()
        }
    }

    @Composable
    private fun asztalrajz(a: asztal, arany: Float, suruseg: Float) {
        // Logical position and size times arany give dp: x 100 at arany 1.25 becomes 125 dp.
        Box(
            Modifier
                .offset((a.x * arany).dp, (a.y * arany).dp)
                .size((a.w * arany).dp, (a.h * arany).dp)
                .drawWithCache(AsztalrajzGyorsitotar(arany, suruseg, a, this))
                .pointerInput(a, szerkesztes) {
                    detectTapGestures(
                        onPress = AsztalrajzNyomasKoroutin(this@asztalterkep, a),
                        onLongPress = if (!szerkesztes && tableverzum.aktiv()) { _ -> foglalaspopup(a) } else null,
                        onTap = AsztalrajzKoppintas(this@asztalterkep, a)
                    )
                }
                .pointerInput(a, szerkesztes) {
                    // Mozgatás csak szerkesztő módban
                    if (szerkesztes) detectDragGestures(onDragStart = AsztalrajzHuzasKezdete(this@asztalterkep, a), onDrag = AsztalrajzHuzas(a, arany, suruseg, this@asztalterkep))
                },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Text scales with the map: 16 × 1.25 gives 20 sp.
                Text(a.nev, color = Color.White, fontSize = (16 * arany).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // The reservation time line appears only when foglalasiido was filled.
                if (a.foglalasiido != "") Text(a.foglalasiido, color = Color.White, fontSize = (12 * arany).sp)
            }
        }
    }

    @Composable
    private fun szerkesztopanel() {
        Column(Modifier.width(220.dp).fillMaxHeight().background(fruitszin.menuszurke).padding(5.dp)) {
            // May be null; the shape buttons still show and receive the null table.
            val a = asztalok.getOrNull(aktivasztal)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shapes 1 to 3 match the cases of alakpath.
                for (t in 1..3)
                    Canvas(Modifier.size(40.dp).clickable(onClick = AsztalszerkTipusValtas(a, t)), onDraw = AsztalszerkIkon(t))
            }
            // The VIP list is shown only while a table is selected.
            if (a != null) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(top = 10.dp)) {
                    items(viplista.size) { i -> AsztalszerkVipElem(this@asztalterkep, "")(this, i) }
                }
            }
        }
    }
}

/**
 * Returns a callback that switches to floor i.
 */
fun aktivalas(terkep: asztalterkep, i: Int): () -> Unit = { terkep.emeletvalt(i) }

/**
 * Returns a callback that toggles edit mode, saving when it ends.
 */
fun asztalnyitas(terkep: asztalterkep): () -> Unit = { terkep.szerkesztesvalt() }
