/*
 * Runs the payment screen for one order. feltolt resets the session and reads the kiosk state, the
 * payment-method buttons and the receipt lines from SQLite. szamlalistafeltolt totals the items,
 * discounts and service charge, and vegosszegkitesz adds cash rounding and builds the payable
 * rows. Keypad and button handlers edit the fizetosszeg text, which fizetesgridfrissit writes into
 * the selected fizeteslist row before summing all rows into fizetesosszeg, whose setter updates
 * the remaining and tip texts and enables paying. Most displayed values are Compose state, and the
 * valtozas counter is bumped after list edits so felulet and its helper composables redraw.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.App.Companion.szava
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.Math.Round
import hu.ixsavan.ixsavan.tableload.Math.ToString
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import java.math.BigDecimal
import kotlin.math.roundToInt

/**
 * The items being paid start as fizetgrid0, and only elvitelgomb_Click replaces them. All twelve
 * penzgombok slots stay null until feltolt runs, so the currency keys draw empty and disabled
 * before that.
 */
class fizetes(private val f: termekfelutes, fizetgrid0: List<termekgridtyp_alap>) {

    /**
     * One row of the payable block under the receipt. Only the cash-rounding row has kerekites = 1
     * and a numeric fizetendoosszege; nagyfizet_vege and elonyugta_Click find it with firstOrNull
     * { it.kerekites == 1 }.
     */
    data class fizetendotype(val fizetendonev: String, val fizetendoosszeg: String, val felkover: Boolean, val betumeret: Int, val fizetendoosszege: Double = 0.0, val kerekites: Int = 0)
    /**
     * A payment-method button. Multiplying an amount in this method by arfolyam gives the
     * base-currency value, as in osszegnev (5 at rate 400 is 2000). When tamogatott is false the
     * key is disabled and penzgomb0_Click ignores it.
     */
    data class penznemtype(val fizetoeszkozid: Long, val hosszunev: String, val rovidnev: String, val rnev: String, val arfolyam: Double, val alappenznem: Int, val tamogatott: Boolean = true)
    /**
     * One receipt line; rows with modosito set are drawn by szamlakep smaller, in italics and
     * indented.
     */
    data class szamlasor(val darab: String, val nev: String, val osszeg: String, val modosito: Boolean)

    /**
     * Set to 1 by feltolt when the order row has kiosk_fizetve = 1; the stored method is then
     * added as a payment covering the whole remainder.
     */
    var fizetve = 0
    /**
     * Together with viplimitertek this caps the VIP suggestion in penzgomb0_Click and the VIP
     * check in nagyfizet_Click. Both stay 0 until getvipegyenleg answers, so until then any
     * positive VIP payment fails that check.
     */
    private var vipegyenlegertek = 0.0
    private var viplimitertek = 0.0
    /**
     * Replaced only by elvitelgomb_Click; szamlalistafeltolt, reszelonyugtaasztal and
     * elonyugta_Click all read the current list.
     */
    var fizetgrid: List<termekgridtyp_alap> = fizetgrid0
        private set
    /**
     * Backing state so that the selected look of the "Elvitel mind" button redraws when the value
     * changes.
     */
    private var elvitelaktivState by mutableStateOf(false)
    var elvitelaktiv
        get() = elvitelaktivState
        set(value) { elvitelaktivState = value }
    /**
     * Owns the flags, the active language and the translations; aktivnyelv, sz, forditas and
     * tetelnev only delegate to it.
     */
    val nyelvek = szamlanyelvek()
    val zaszlok: SnapshotStateList<Int>
        get() = nyelvek.zaszlok

    var aktivnyelv
        get() = nyelvek.aktivnyelv
        /**
         * The setter is private, and nyelv_Click is the only writer in this class.
         */
        private set(value) { nyelvek.aktivnyelv = value }
    /**
     * Expected tip percent, kept between 0 and 20 by elvbor_valt and drawn as the slider position.
     */
    private var elvborszazState by mutableStateOf(0)
    /**
     * Decides whether elvborcsuszka is drawn; borravalogomg_Click shows it only in tip mode with
     * elvartborravalo = "1".
     */
    private var elvborlathatoState by mutableStateOf(false)
    var elvborszaz
        get() = elvborszazState
        private set(value) { elvborszazState = value }
    var elvborlathato
        get() = elvborlathatoState
        private set(value) { elvborlathatoState = value }
    /**
     * The cash-rounding amount captured by nagyfizet_vege at payment time; feltolt sets it back to
     * 0.
     */
    var kerekitesvissza = 0.0
    /**
     * Midpoint mode passed to the three-argument Round calls on item totals; the other Round calls
     * in this class use the two-argument form.
     */
    private val kerek: MidpointRounding = MidpointRounding.AwayFromZero
    /**
     * Re-read on every access, so settings changed elsewhere apply without reloading. When
     * App.beallitasok is null a fresh default FruitBeallitas is returned.
     */
    private val b: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()
    /**
     * Returns null when aktivgomb is -1 or above 11; slot 11, the amount-discount button, counts
     * as a valid active method here.
     */
    private fun aktpenznem() = if (aktivgomb in 0..osszegkedvgomb) penzgombok[aktivgomb] else null
    /**
     * The amount-discount button appears only with jogos.kedvezmeny == 1 and the setting
     * osszegszeru equal to "1".
     */
    fun osszegkedvlathato(): Boolean = jogos.kedvezmeny == 1 && b.ertek("osszegszeru") == "1"
    /**
     * Twelve slots: 0..10 are filled by feltolt from the gyorsgomb setting and shown by
     * billentyuzet as p0..p10, and slot 11 (osszegkedvgomb) holds the amount-discount pseudo
     * method.
     */
    val penzgombok: SnapshotStateList<penznemtype?> = mutableStateListOf<penznemtype?>().apply {
        for (i in 0 until 12) add(null)
    }
    /**
     * Fixed index of the amount-discount slot, also the upper bound that aktpenznem accepts.
     */
    private val osszegkedvgomb = 11
    /**
     * An empty value hides the VIP balance row in osszegpanel.
     */
    private var vipegyenlegszovegState by mutableStateOf("")
    var vipegyenlegszoveg
        get() = vipegyenlegszovegState
        set(value) { vipegyenlegszovegState = value }
    private var viplimitszovegState by mutableStateOf("")
    var viplimitszoveg
        get() = viplimitszovegState
        set(value) { viplimitszovegState = value }
    /**
     * -1 means no active currency button, which makes aktpenznem return null and
     * fizetesgridfrissit do nothing.
     */
    private var aktivgombState by mutableStateOf(-1)
    var aktivgomb
        get() = aktivgombState
        set(value) { aktivgombState = value }
    /**
     * Entered payments. Each row's osszeg is in that row's method units and is converted with
     * arfolyam whenever the rows are summed.
     */
    val fizeteslist = mutableStateListOf<fizetestype>()
    /**
     * Index of the fizeteslist row that the keypad edits; at -1 the next keypad entry appends a
     * new row in the active method.
     */
    private var kijeloltsorState by mutableStateOf(-1)
    var kijeloltsor
        get() = kijeloltsorState
        set(value) { kijeloltsorState = value }
    /**
     * Raw keypad text with a comma as the decimal separator; szamertek parses it.
     */
    private var fizetosszegState by mutableStateOf("")
    var fizetosszeg
        get() = fizetosszegState
        set(value) { fizetosszegState = value }
    /**
     * Total paid in the base currency, the sum of round(arfolyam * osszeg) over all rows.
     */
    private var fizetesosszege = 0.0
    /**
     * Every assignment, even to the current value, recomputes fennmaradoszoveg, borravaloszoveg
     * and nagyfizetenabled. That is why elvbor_valt and vegosszegkitesz assign the property to
     * itself.
     */
    var fizetesosszeg
        get() = fizetesosszege
        set(value) {
            fizetesosszege = value
            // Example: total 1000, expected tip 100, no coupon. Paying 1200 gives 1000+100-1200 =
            // -100, so remaining shows 0, the tip text shows 1200-1000 = 200 and paying is
            // enabled. Paying 900 shows 200 remaining and disables paying.
            if (fizetendoosszeg_total + elvaltborravalo - fizetesosszege - kuponkedvezmeny <= 0) {
                // Ha teljesen kifizettük a számlát
                fennmaradoszoveg = "0" + App.alappenznem
                borravaloszoveg = globals.szamformaz(Math.Round(fizetesosszege + kuponkedvezmeny - fizetendoosszeg_total, App.alappenzkerek)) + App.alappenznem
                nagyfizetenabled = true
            } else {
                fennmaradoszoveg = globals.szamformaz(Math.Round(fizetendoosszeg_total + elvaltborravalo - kuponkedvezmeny - fizetesosszege, App.alappenzkerek)) + App.alappenznem
                borravaloszoveg = "0" + App.alappenznem
                nagyfizetenabled = false
            }
        }
    /**
     * Only forces recomposition. felulet and osszegpanel read it, and it is incremented after
     * changes that edit a fizeteslist row in place, which the list itself would not report.
     */
    private var valtozasState by mutableStateOf(0)
    var valtozas
        get() = valtozasState
        set(value) { valtozasState = value }
    /**
     * Lines of the on-screen receipt, rebuilt from scratch by szamlalistafeltolt.
     */
    val szamlalista = mutableStateListOf<szamlasor>()
    /**
     * Net, VAT and gross breakdown rows from afabontas, named by afanevek.
     */
    val afalist = mutableStateListOf<afabonttype>()
    /**
     * Rows under the VAT table: optional Összesen and Kerekítés rows, the Fizetendő row and an
     * optional converted Eu row, rebuilt by vegosszegkitesz.
     */
    val fizetendolist = mutableStateListOf<fizetendotype>()
    /**
     * Sum of the item lines, minus item discounts, plus service charge; the coupon and cash
     * rounding are not included.
     */
    var fizetendoosszeg = 0.0
    /**
     * Like fizetendoosszeg but without the service charge, rounded at the end of
     * szamlalistafeltolt.
     */
    var fizetendoosszeg_tetel = 0.0
    /**
     * Set in vegosszegkitesz to fizetendoosszeg plus cash rounding. The coupon is subtracted and
     * added back, so every comparison against it subtracts kuponkedvezmeny again.
     */
    var fizetendoosszeg_total = 0.0
    /**
     * Sum of kapkedvez == 1 lines minus all item discounts; caps the amount discount in
     * penzgomb0_Click and nagyfizet_Click.
     */
    var maxosszegkedv = 0.0
    private var fizetendoszovegState by mutableStateOf("")
    var fizetendoszoveg
        get() = fizetendoszovegState
        set(value) { fizetendoszovegState = value }
    private var fennmaradoszovegState by mutableStateOf("")
    var fennmaradoszoveg
        get() = fennmaradoszovegState
        set(value) { fennmaradoszovegState = value }
    private var borravaloszovegState by mutableStateOf("")
    var borravaloszoveg
        get() = borravaloszovegState
        set(value) { borravaloszovegState = value }
    private var borravalocimkeState by mutableStateOf("")
    var borravalocimke
        get() = borravalocimkeState
        set(value) { borravalocimkeState = value }
    private var nagyfizetenabledState by mutableStateOf(false)
    var nagyfizetenabled
        get() = nagyfizetenabledState
        set(value) { nagyfizetenabledState = value }
    private var borravalogomblathatoState by mutableStateOf(false)
    var borravalogomblathato
        get() = borravalogomblathatoState
        set(value) { borravalogomblathatoState = value }
    private var visszajaroaktivState by mutableStateOf(false)
    var visszajaroaktiv
        get() = visszajaroaktivState
        set(value) { visszajaroaktivState = value }
    /**
     * Expected tip amount in the base currency, added to what must be paid before the remaining
     * amount reaches 0.
     */
    var elvaltborravalo = 0.0
    /**
     * Coupon amount, subtracted from fizetendoosszeg wherever the payable is shown or compared.
     */
    var kuponkedvezmeny = 0.0
    /**
     * When 1, the take-away button is hidden, and elonyugta_Click writes the pre-receipt to a new
     * order record unless elonyugta_zaras is "0".
     */
    var reszfizetes = 0
    /**
     * Result code: 0 after feltolt or bezar, 1 after nagyfizet_vege, 2 after a pre-receipt on the
     * same order, 3 after a pre-receipt on a new order record.
     */
    var sikeresfizetes = 0
    /**
     * Header, second header, info and footer texts with their alignment, rebuilt by
     * szamlakepfrissit and drawn by szamlaresz.
     */
    var fejleckep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var fejlec2kep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var szamlainfokep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var lableckep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    /**
     * An open invoice dialog. While either field is non-null, szamla_Click returns at once, and
     * felulet draws the dialog above the screen; each dialog callback sets its field back to null.
     */
    var prioszamlaablak by mutableStateOf<prioszamla?>(null)
    var szamlazzablak by mutableStateOf<szamlazzhuszamla?>(null)
    /**
     * True from just before the print thread starts until its UI-thread tail runs; it disables the
     * Előnyugta button and blocks another start.
     */
    private var elonyugtafutState by mutableStateOf(false)
    var elonyugtafut
        get() = elonyugtafutState
        set(value) { elonyugtafutState = value }

    /**
     * Decides only whether a button is enabled; a method that fails here still gets a button, but
     * disabled. Ids 6, 8, 9, 10 and 11 are always disabled, and 12 and 13 only when their
     * alappenznem is not 1.
     */
    private fun tamogatott(id: Long, alappenznem: Int): Boolean = when (id) {
        2L -> f.viptipus == 0L && jogos.vipfizet == 1 //VIP

        7L -> b.ertek("sabeekey") != "" && b.ertek("previologin") == "" //SABEE

        6L, 8L, 9L, 10L, 11L, -> false

        12L, 13L -> alappenznem != 1

        else -> true
    }

    /**
     * The order of steps matters: szamlalistafeltolt clears fizeteslist, so the kiosk payment is
     * added only after it. Any exception logs, shows an error message and sets f.fizetesform to
     * null.
     */
    fun feltolt() {
        try {
            fizetve = 0
            kerekitesvissza = 0.0
            sikeresfizetes = 0

            // Empty keypad text; szamertek reads it as 0.
            fizetosszeg = ""

            // Kioszkon mar kifizetett rendeles eseten annak fizetoeszkoze
            var kivanFizetve: fizetestype? = null

            // One connection serves both queries below.
            val db = adatbazis.kapcsolat()
            // One row per order. The LEFT JOINs bring in the stored method and its rate for the
            // current work day, and IFNULL makes the rate 1 when that day has no rate row.
            adatbazis.ExecuteReader(
                db,
                "SELECT IFNULL(kiosk_fizetve, 0) as kiosk_fizetve, IFNULL(elonyugta_penznem, 0) as elonyugta_penznem, hosszunev, rovidnev, IFNULL(alappenznem, 0) as alappenznem, IFNULL(arfolyam, 1) as arfolyam FROM asztal_rendeles " +
                        " LEFT JOIN fizetoeszkoz ON fizetoeszkozid = IFNULL(elonyugta_penznem, 0) " +
                        " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.munkanap_id = ? AND fizetoeszkoz_id = fizetoeszkozid " +
                        "WHERE asztalrendelesid = ?",
                App.aktmunkanap, f.asztalrendelesid
            ).use { c ->
                while (c.moveToNext()) {
                    // mezo returns text, so the value is parsed as a double and then truncated;
                    // non-numeric text counts as 0, meaning not paid.
                    fizetve = adatbazis.mezo(c, "kiosk_fizetve").toDoubleOrNull()?.toInt() ?: 0
                    if (fizetve == 1) {
                        var k = fizetestype()
                        k.hosszunev = App.ekezetconvert(adatbazis.mezo(c, "hosszunev"))
                        k.rovidnev = App.ekezetconvert(adatbazis.mezo(c, "rovidnev"))
                        k.penznem = adatbazis.mezo(c, "elonyugta_penznem").toDoubleOrNull()?.toLong() ?: 0L
                        k.alappenznem = adatbazis.mezo(c, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                        // A decimal comma is changed to a dot before parsing; unparsable text
                        // falls back to rate 1.0.
                        k.arfolyam = adatbazis.mezo(c, "arfolyam").replace(',', '.').toDoubleOrNull() ?: 1.0
                        kivanFizetve = k
                    }
                }
            }
            // Comma-separated method ids; position i chooses the method for button i. With
            // "0,3,2", button 0 gets id 0, button 1 id 3 and button 2 id 2.
            val gyorsgomb = b.ertek("gyorsgomb").split(',')
            // A 11 gyorsgomb uritese
            for (i in 0..10) {
                // Slot 11 is left alone here because it is overwritten with the amount-discount
                // entry after the loop.
                penzgombok[i] = null
            }
            // Every payment method, together with the current work day's rate when one exists.
            adatbazis.ExecuteReader(
                db,
                "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem FROM fizetoeszkoz " +
                        " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?",
                App.aktmunkanap
            ).use { c ->
                while (c.moveToNext()) {
                    // Rows whose id is not numeric are skipped.
                    val id = adatbazis.mezo(c, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
                    val alappenznem = adatbazis.mezo(c, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                    // Arfolyam nelkul csak a felsorolt fizetoeszkozok es az alappenznemek maradnak
                    val arfolyamindex = c.getColumnIndex("arfolyam")
                    // A missing arfolyam column counts the same as a null rate.
                    val nincsarfolyam = if (arfolyamindex >= 0) c.isNull(arfolyamindex) else true
                    // Without a rate for today, only ids 0, 1, 2, 5, 6, 7, 8 and 10 and methods
                    // with alappenznem 1 are kept; any other method gets no button at all.
                    if (nincsarfolyam && (id != 0L) && (id != 1L) && (id != 2L) &&
                        (id != 5L) && (id != 6L) && (id != 7L) && (id != 8L) &&
                        (id != 10L) && (alappenznem != 1)
                    ) continue
                    // Kept methods without a rate, or with an unparsable one, get rate 1.0.
                    val arfolyam = if (nincsarfolyam) 1.0 else (c.getString(arfolyamindex).replace(',', '.').toDoubleOrNull() ?: 1.0)
                    val p = penznemtype(
                        id,
                        App.ekezetconvert(adatbazis.mezo(c, "hosszunev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rovidnev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rnev")),
                        arfolyam,
                        alappenznem,
                        tamogatott(id, alappenznem)
                    )
                    // Gyorsgomb beallitas szerint
                    for (i in gyorsgomb.indices) {
                        // Entries past the eleventh in the gyorsgomb setting are ignored.
                        if (i >= 11) break // Max 11 gomb lehet
                        // The comparison uses trimmed text, so spaces around ids are allowed; an
                        // id listed twice fills both buttons.
                        if (gyorsgomb[i].trim() == id.toString()) {
                            penzgombok[i] = p
                        }
                    }
                }
            }
            // Az osszegkedvgomb helyere kerul az osszegszeru kedvezmeny
            penzgombok[osszegkedvgomb] = penznemtype(-1000000, "Összegszerű kedvezmény", "Ft", "Ft", 1.0, 0)
            // Aktiv gomb: a 0 azonositoju fizetoeszkoz, ha nincs ilyen, akkor az elso tamogatott gomb
            val ftindex = penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }
            // The button holding method 0 wins; otherwise the first supported slot among 0..10 is
            // used; with none, -1 leaves no active button.
            aktivgomb = if (ftindex != -1) {
                ftindex
            } else {
                (0 until osszegkedvgomb).firstOrNull { penzgombok[it]?.tamogatott == true } ?: -1
            }
            // VIP egyenleg betoltese hattérbe
            vipegyenlegszoveg = ""
            // Both texts and values are cleared before the fetch, so a previous order's VIP data
            // never shows while the new answer is pending.
            viplimitszoveg = ""
            vipegyenlegertek = 0.0
            viplimitertek = 0.0
            // The fetch starts only when viptipus is 0 and vip_id is not -1.
            if (f.viptipus == 0L && f.vip_id != -1L) {
                getvipegyenleg(f.vip_id)
            }
            // The take-away toggle starts from the order's aktivelvitel flag.
            elvitelaktiv = f.aktivelvitel == 1
            zaszlokfeltolt()
            // The expected tip is reset before borravalogomg_Click runs, so that call does not
            // need to clear it again.
            elvborszaz = 0
            elvaltborravalo = 0.0
            elvborlathato = false
            // csakborravalo "2" shows both buttons and restores the saved visszajaro choice; "0"
            // forces tip mode and any other value forces change mode. mentes = false keeps these
            // calls from writing the settings table.
            borravalogomblathato = b.ertek("csakborravalo") == "2"
            if (borravalogomblathato) borravalogomg_Click(b.ertek("visszajaro") == "1", false)
            else borravalogomg_Click(b.ertek("csakborravalo") != "0", false)
            // számlalista feltöltése
            szamlalistafeltolt()
            // A vevőkijelzőn választott borravaló az elvárt borravaló százaléka
            if (vevokijelzo.aktiv() && vevokijelzo.valasztott() && vevokijelzo.borraszazalek > 0) elvbor_valt(vevokijelzo.borraszazalek)

            // Kioszkon mar kifizetett rendelesnel a fizetes bekerul a listaba
            if (fizetve == 1) {
                // Example: fizetendoosszeg 2000, no coupon, stored method rate 400; the row amount
                // is 2000 / 400 = 5 and fizetesosszeg becomes 2000, so remaining is 0.
                val k = kivanFizetve
                if (k != null) {
                    val fennmarad = fizetendoosszeg - kuponkedvezmeny
                    k.osszeg = fennmarad / k.arfolyam
                    fizeteslist.add(k)
                    // The list was just cleared by szamlalistafeltolt, so the new row is at index
                    // 0.
                    kijeloltsor = 0
                    // Runs before fizetesosszeg is set so the remaining amount is compared against
                    // a fizetendoosszeg_total that reflects this payment row.
                    vegosszegkitesz()
                    fizetesosszeg = fennmarad
                    valtozas++
                }
            }
        } catch (ex: Exception) {
            // Logs first and then tells the user; the screen is dropped by clearing f.fizetesform.
            globals.hiba(ex.message + globals.stacktrace(ex))
            App.uzenet(f, App.szava("Hiba az asztal betöltése közben!"), null)
            f.fizetesform = null
        }
    }

    // Aszinkron lekérdezés a VIP egyenlegéről
    private fun getvipegyenleg(vipid: Long) {
        // App.vipegyenleg runs on a named background thread, and the results are written through
        // f.runOnUiThread because they are Compose state.
        Thread({
            try {
                val vipegyen = App.vipegyenleg(vipid)
                f.runOnUiThread {
                    // A válasz idejére a VIP vagy a fizetési form már más lehet,
                    // ezért csak akkor írjuk be, ha még ugyanarra vonatkozik
                    if (vipegyen != null && vipegyen.vipid == f.vip_id && f.fizetesform === this) {
                        vipegyenlegertek = vipegyen.egyenleg
                        vipegyenlegszoveg = Math.ToString(vipegyen.egyenleg)
                        // A zero or negative limit counts as 0 and leaves the limit text empty,
                        // which hides that row.
                        viplimitertek = if (vipegyen.leemeet > 0.0) vipegyen.leemeet else 0.0
                        viplimitszoveg = if (vipegyen.leemeet > 0.0) Math.ToString(vipegyen.leemeet) else ""
                    }
                }
            } catch (ex: Exception) {
                // A failure is only logged; the values stay 0 and the texts stay empty.
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }, "getvipegyenleg").start()
    }

    /**
     * Fills nyelvek.zaszlok; felulet draws the flag row only when there are at least two flags.
     */
    private fun zaszlokfeltolt() = nyelvek.feltolt()

    fun nyelv_Click(nyelv: Int) {
        // Choosing the active language again does nothing.
        if (nyelv == aktivnyelv) return
        aktivnyelv = nyelv
        // megtart = true keeps the entered payments while the lines are rebuilt with translated
        // names.
        szamlalistafeltolt(true)
    }

    // A számla nyelve
    fun szamlanyelv(): Int = nyelvek.szamlanyelv()

    /**
     * Translates fixed receipt words through nyelvek for the active language.
     */
    private fun sz(szo: String): String = nyelvek.sz(szo)

    /**
     * Returns null when there is no translation; callers then fall back to the modifier's own
     * name.
     */
    private fun forditas(tabla: String, id: Long): String? = nyelvek.forditas(tabla, id)

    private fun tetelnev(t: termekgridtyp_alap): String = nyelvek.tetelnev(t)

    // Borravaló százalékának váltása, 0 és 20 között
    fun elvbor_valt(szazalek: Int) {
        // Example: 25 becomes 20 and -5 becomes 0.
        elvborszaz = szazalek.coerceIn(0, 20)
        // Example: fizetendoosszeg 3000, no coupon, 10 percent gives 300, rounded to
        // App.alappenzkerek decimals; 0 percent gives exactly 0 without rounding.
        elvaltborravalo = if (elvborszaz == 0) 0.0 else Math.Round((fizetendoosszeg - kuponkedvezmeny) * elvborszaz / 100.0, App.alappenzkerek)
        fizetesosszeg = fizetesosszeg // újrabeállítás a setteren keresztül
        valtozas++
    }

    // Elvitel kapcsolo: minden tetelnel tarifaatmenetistop = 1, majd a szamlalista ujratoltese
    fun elvitelgomb_Click() {
        // The new state is read back from f.aktivelvitel after f.elvitelmind, instead of being
        // assumed.
        try {
            f.elvitelmind(!elvitelaktiv)
            elvitelaktiv = f.aktivelvitel == 1
            // The item list is rebuilt from every item of every group in f.termekgrid, with
            // tarifaatmenetistop set to 1 on each.
            val uj = ArrayList<termekgridtyp_alap>()
            for (g in f.termekgrid) {
                for (t in g.termekek) {
                    t.tarifaatmenetistop = 1
                    uj.add(t)
                }
            }
            fizetgrid = uj
            // megtart = true keeps the payments already entered while prices are recomputed.
            szamlalistafeltolt(true)
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Rebuilds all totals and receipt lines from fizetgrid. With megtart, the earlier payments and
     * selection are put back; otherwise all payments are dropped. It then refreshes the header and
     * footer texts and bumps valtozas.
     */
    fun szamlalistafeltolt(megtart: Boolean = false) {
        // The copy is taken before fizeteslist is cleared below.
        val regifizetesek = if (megtart) fizeteslist.toList() else emptyList()
        val regikijelolt = kijeloltsor
        fizetendoosszeg=0.0
        fizetendoosszeg_tetel=0.0
        fizetendoosszeg_total=0.0
        maxosszegkedv=0.0
        szamlalista.clear()
        fizeteslist.clear()
        kijeloltsor=-1
        var osszeg = ""
        var kedvezmeny = 0.0
        var Darab: String
        var fosor: Boolean
        var nev: String?
        var szervizdij = 0.0
        // Lines with a zero full price appear only when nullaforintos is "1"; their modifier lines
        // are listed either way.
        val nullaforintos = b.ertek("nullaforintos") == "1"
        for (termek in fizetgrid) {
            // A main line has no menu_id or a menu_id equal to its own rendelesid. Other lines get
            // no quantity or amount and add nothing to the totals.
            fosor = (termek.menu_id == null || termek.menu_id == termek.rendelesid)
            if (fosor) {
                osszeg = Math.ToString(Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek))
                // Example: teljesarmod 1000, termekarmod 900, quantity 2 gives a discount of 2000
                // - 1800 = 200 for this line.
                kedvezmeny += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek) - Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                // Service charge applies only when the discounted price is positive, termekszerviz
                // is 0, f.aktszerviz is non-zero, and the item is not a take-away item while
                // elvitelszerviz is "1".
                if (termek.termekarmod > 0 && termek.termekszerviz == 0 && (b.ertek("elvitelszerviz") != "1" || termek.elviteles == 0) && f.aktszerviz != 0.0) {
                    val fizetett = Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                    // With forditottszerviz set (and not 2 during take-away), the charge is
                    // round(price*qty*(1+rate/100)) minus round(price*qty), rounded per line.
                    // Otherwise the unrounded paid*rate/100 is summed and rounded once later.
                    // Example: 1800 at 12 percent gives 216 either way.
                    szervizdij += if (b.forditottszerviz != 0 && (b.forditottszerviz != 2 || f.aktivelvitel != 1)) {
                        Round(termek.termekarmod * termek.termekdarab * (1 + f.aktszerviz / 100), App.alappenzkerek, kerek) - fizetett
                    } else {
                        fizetett * f.aktszerviz / 100
                    }
                }
                // The full price is added here; the item discount is subtracted once after the
                // loop.
                fizetendoosszeg += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                fizetendoosszeg_tetel += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                // Only lines with kapkedvez == 1 count toward the amount-discount ceiling.
                if (termek.kapkedvez == 1) {
                    maxosszegkedv = maxosszegkedv + Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                }
            } else osszeg = ""
            Darab = ""
            // The shown quantity is termekdarab minus termek_db_modos, rounded to 3 decimals and
            // followed by "x".
            if (fosor) Darab = Math.ToString(Round(termek.termekdarab - termek.termek_db_modos, 3)) + "x"
            if (nullaforintos || termek.teljesarmod != 0.0)
                szamlalista.add(szamlasor(Darab, tetelnev(termek), osszeg, false))
            for (m in termek.modositok) {
                when (m.modosito_tipus) {
                    1 -> {
                        // Example: modifier quantity 0.5 on 2 items gives 1, shown as "+1" with
                        // the packaging name and priced at 1 * teljesarmod; a product of 0 hides
                        // the modifier.
                        val plusminuszdarab = m.modosito_mennyiseg * m.modosito_darab
                        if (plusminuszdarab != 0.0) {
                            val plusz = if (plusminuszdarab > 0) "+" else ""
                            val mennyiseg = Math.ToString(plusminuszdarab)
                            val kiszereles = termek.kiszerelesnev
                            val mod = forditas("modositok", m.modositoid) ?: m.modosito_nev
                            val szoveg = "$plusz$mennyiseg $kiszereles $mod (${Math.ToString(Round(plusminuszdarab * termek.teljesarmod, App.alappenzkerek))})"
                            szamlalista.add(szamlasor("", szoveg, "", true))
                        }
                    }
                    else -> if (m.modosito_teljesar != 0.0) {
                        // Modifiers of other types are listed only when their full price is
                        // non-zero.
                        nev = forditas("modositok", m.modositoid) ?: m.modosito_nev
                        szamlalista.add(szamlasor("", "$nev (${Math.ToString(m.modosito_teljesar)})", "", true))
                    }
                }
            }
        }
        // Rounded again so that sums of rounded lines carry no floating-point drift.
        fizetendoosszeg=Round(fizetendoosszeg,App.alappenzkerek,kerek)
        // The discount line also appears for a coupon alone, but only the item discount is
        // subtracted here; the coupon is subtracted wherever the payable is used.
        if (kedvezmeny>0 || kuponkedvezmeny>0) {
            fizetendoosszeg=fizetendoosszeg - kedvezmeny
            fizetendoosszeg_tetel=fizetendoosszeg_tetel - kedvezmeny
            maxosszegkedv=maxosszegkedv - kedvezmeny
            // Stays "" when the order has no linked discount, and the line is then labelled
            // without a name in brackets.
            var kedvezmenynev: Any=""
            try {
               adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?", f.asztalrendelesid).use { c->
                  while (c.moveToNext()) kedvezmenynev=App.ekezetconvert(adatbazis.mezo(c, "kedvezmeny_nev"))
               }
            }catch (ex:Exception) {
               // A failed name lookup is only logged, and the discount line is still added without
               // the name.
               globals.hiba(ex.message.toString()+ globals.stacktrace(ex))
            }
            // Shown as a negative amount: an item discount of 200 and a coupon of 50 give -250.
            szamlalista.add(szamlasor("",sz("Kedvezmény") + if (kedvezmenynev!="") " (" + kedvezmenynev + ")" else "",Math.ToString(Round(-1*kedvezmeny-kuponkedvezmeny,App.alappenzkerek)),false))
        }
        // Service charge is added to fizetendoosszeg but not to fizetendoosszeg_tetel, and is
        // labelled with the szernev setting.
        if (szervizdij > 0.0) {
            szervizdij = Round(szervizdij, App.alappenzkerek, kerek)
            fizetendoosszeg += szervizdij
            szamlalista.add(szamlasor("", b.ertek("szernev"), Math.ToString(szervizdij), false))
        }

        // The coupon is already taken off here; cash rounding is not, since vegosszegkitesz adds
        // it to the block below the receipt.
        fizetendoszoveg = globals.szamformaz((fizetendoosszeg - kuponkedvezmeny)) + App.alappenznem
        fizetendoosszeg_tetel = Round(fizetendoosszeg_tetel, App.alappenzkerek)
        maxosszegkedv = Round(maxosszegkedv, App.alappenzkerek)
        // Called before the VAT breakdown and before payments are restored, so
        // fizetendoosszeg_total matches the new totals.
        vegosszegkitesz()
        afalist.clear()
        // When afabontas returns null, afalist stays empty and the VAT table has only its header.
        val afa = hu.ixsavan.ixsavan.tableload.globals.afabontas(fizetgrid, f.aktszerviz, null,if (b.ertek("afaosszevonas")=="1") 1 else 0,App.alappenzkerek,b.ertek("szernev"),b.ertek("szervizafa"),b.ertek("elvitelszerviz"))
        if (afa != null) {
            afanevek(afa)
            afalist.addAll(afa)
        }
        // The expected tip amount follows the new total while the percent stays the same.
        if (elvborszaz>0) {
            elvaltborravalo = Round((fizetendoosszeg - kuponkedvezmeny) * elvborszaz / 100.0, App.alappenzkerek)
        }
        // Ha voltak korábbi fizetések, állítsuk vissza
        if (megtart && regifizetesek.isNotEmpty()) {
            fizeteslist.addAll(regifizetesek)
            // The old selection is kept only if it still indexes a row.
            kijeloltsor = if (regikijelolt < fizeteslist.size) regikijelolt else -1
            // a már fizetett összeg újraszámolása
            var fizetett = 0.0
            // The paid total is recomputed exactly as fizetesgridfrissit does: the sum of
            // round(rate * amount).
            for (fz in fizeteslist) {
                fizetett += Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
            }
            // Called again because cash rounding depends on the restored payment rows.
            vegosszegkitesz()
            fizetesosszeg = fizetett
        } else {
            // With no payments kept, the setter shows the full remaining amount and disables
            // paying.
            fizetesosszeg = 0.0
        }
        // Runs last because the header and footer templates receive the new fizetendoosszeg.
        szamlakepfrissit()
        valtozas++
    }

    /**
     * Loads every VAT name keyed by afaid and labels only non-service rows that have no name yet,
     * as "name (rate%)", or "(rate%)" when the id is unknown; for example "(5%)".
     */
    private fun afanevek(afa:List<afabonttype>) {
        val nevek = HashMap<Long, String>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT afaid, afa_nev FROM afa").use { c->
            while (c.moveToNext()) {
                // Rows whose id is not numeric are stored under key 0.
                nevek[adatbazis.mezo(c,"afaid").toDoubleOrNull()?.toLong() ?: 0L] = App.ekezetconvert(adatbazis.mezo(c, "afa_nev"))
            }
        }
        afa.forEach {
            if (it.szervizdije==0 && it.afanev == null) {
                val afanev = nevek[it.afaid]
                it.afanev = (if (afanev == null) "" else "$afanev ")+"("+Math.ToString(it.afa_ertek) +"%)"
            }
        }
    }

    /**
     * Cash rounding applies only when the base currency text is exactly " Ft" or " Eu", every
     * payment row uses method 0 (true for an empty list), and the active button holds method 0.
     * Any other payment or active method removes the rounding.
     */
    fun vegosszegkitesz() {
        fizetendolist.clear()
        var kerekitesosszeg=0.0
        val fizetendoosszeguj=fizetendoosszeg-kuponkedvezmeny
        if (App.alappenznem==" Ft" && fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L) {
            // Rounds to the nearest 5: a remainder of 1 or 2 goes down and 3 or 4 goes up. For
            // example, 1232 gets -2 and becomes 1230, while 1233 gets +2 and becomes 1235.
            if (fizetendoosszeguj % 5.0 != 0.0) {
                if (fizetendoosszeguj % 5.0 < 3.0)
                    kerekitesosszeg = -1 * (fizetendoosszeguj % 5.0) else
                        kerekitesosszeg = 5.0 - (fizetendoosszeguj % 5.0)
            }
        }
        if (App.alappenznem==" Eu" && fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L) {
            // Works in hundredths with BigDecimal to avoid binary-fraction error. For example,
            // 12.32 gives 1232 mod 5 = 2, so -0.02; 12.33 gives 3, so +0.02 and 12.35.
            val remainder = BigDecimal.valueOf(fizetendoosszeguj).multiply(BigDecimal(100)).remainder(BigDecimal(5))
            if (remainder.signum() != 0) kerekitesosszeg = if (remainder < BigDecimal(3)) -1 * remainder.toDouble() / 100 else 0.05 - remainder.toDouble() / 100
            kerekitesosszeg = Round(kerekitesosszeg, 2)
        }
        // The Összesen and Kerekítés rows appear only when there is rounding; the Kerekítés row
        // carries the numeric value and kerekites = 1.
        if (kerekitesosszeg!=0.0) {
            fizetendolist.add(fizetendotype(sz("Összesen:"), globals.szamformaz(fizetendoosszeguj) + App.alappenznem, false, 16))
            fizetendolist.add(fizetendotype(sz("Kerekítés:"), globals.szamformaz(kerekitesosszeg) + App.alappenznem, false,16,kerekitesosszeg,1))
        }
        // The coupon is added back here, so the Fizetendő row below subtracts it once more.
        fizetendoosszeg_total = fizetendoosszeguj+kerekitesosszeg+kuponkedvezmeny
        // Bold, and shown at size 32 instead of 16 when the forintkiemeles highlight value is 1.
        fizetendolist.add(fizetendotype(sz("Fizetendő:"), globals.szamformaz(fizetendoosszeg_total-kuponkedvezmeny) + App.alappenznem, true,if (szamlarendez("forintkiemeles")==1) 32 else 16))
        // When any button holds method id 3 with a non-zero rate, the payable is also shown
        // divided by that rate, rounded to 2 decimals and followed by " Eu".
        penzgombok.firstOrNull { it?.fizetoeszkozid == 3L }?.let { v ->
            if (v.arfolyam!= 0.0) fizetendolist.add(fizetendotype("", "(" + globals.szamformaz(Round((fizetendoosszeg_total - kuponkedvezmeny) / v.arfolyam, 2)) + " Eu)", true, if (szamlarendez("eurokiemeles")==1) 32 else 16))
        }
        // Needed because fizetendoosszeg_total may have changed; the remaining and tip texts are
        // derived from it.
        fizetesosszeg=fizetesosszeg //megjelenítés frissítés
    }

    /**
     * A decimal comma is accepted; empty or unparsable text gives 0, so "1,5" gives 1.5 and ","
     * gives 0.
     */
    private fun szamertek() : Double{
        val res = fizetosszeg.replace(',', '.').toDoubleOrNull()
        return res ?: 0.0
    }

    // The first line holds one digit per block, the third line the highlight values separated by commas
    private fun szamlarendez(mit: String): Int {
        try {
            // Digits at positions 0, 1, 2 and 3 of the first line belong to fejlec, fejlec2,
            // szamlainfo and lablec. The first and second comma values of the third line are the
            // forint and euro highlights. For "1203" those are 1, 2, 0 and 3.
            val sor = b.ertek("szamlarendez").split('\n')
            when (mit)
            {
                "fejlec" -> return Integer.parseInt(sor[0].substring(0,1))
                "lablec" -> return Integer.parseInt(sor[0].substring(3,4))
                "fejlec2" -> return Integer.parseInt(sor[0].substring(1,2))
                "forintkiemeles" -> if(sor.size>=3) return Integer.parseInt(sor[2].split(',')[0].trim())
                "eurokiemeles" -> if(sor.size>=3) return Integer.parseInt(sor[2].split(',')[1].trim())
                "szamlainfo" -> return Integer.parseInt(sor[0].substring(2,3))
                else -> return 0
            }
        }
        catch (ex: Exception) { }
        // Reached on any parse error or short line, and for the two highlight keys when the
        // setting has fewer than three lines; 0 then means the default.
        return 0
    }

    /**
     * Each of the four texts is built from the settings template of the same name, filled by
     * globals.szamlakepcsere and turned into styled text by htmlszoveg.kepernyore. Any error is
     * only logged, and the previous texts stay.
     */
    private fun szamlakepfrissit() {
        try {
            val DB2: SQLiteDatabase? = adatbazis.kapcsolat()
            // Sum of the method-2 rows at the time of the call; it is only refreshed when
            // szamlalistafeltolt runs.
            val vipfizet =
                fizeteslist.filter { it.penznem == 2L }.sumOf { it.osszeg }
            // The next number after forgalommezok.rendeles_szamlak, or 1 when forgalommezok is
            // null.
            val szamlakid =
                (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L

            // One field name selects both the template setting and its alignment digit from
            // szamlarendez.
            fun kep(mezo: String): Pair<AnnotatedString, TextAlign> =
                htmlszoveg.kepernyore(
                    globals.szamlakepcsere(
                        b.ertek(mezo), f.asztalnev, null, szamlakid
                        , f.asztalrendelesid, fizetendoosszeg, vipfizet
                        , aktivnyelv, 0.0, DB2), szamlarendez(mezo)
                )

            fejleckep = kep("fejlec")
            fejlec2kep = kep("fejlec2")
            szamlainfokep = kep("szamlainfo")
            lableckep = kep("lablec")
        } catch (ex: Exception)
        { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Pressing the active button suggests the amount still due in that method; pressing another
     * button makes it active. Empty or unsupported slots are ignored.
     */
    fun penzgomb0_Click(i:Int) {
        try {
            val akt_fiz_eszk_id = penzgombok.getOrNull(i)

            if (akt_fiz_eszk_id == null) return
            if (!akt_fiz_eszk_id.tamogatott) return

            if (i == aktivgomb) {
                // Rows of this same method are left out of the paid sum, so a repeated press
                // replaces this method's amount instead of adding to it.
                var fizetett = 0.0
                fizeteslist.forEach {
                    if (it.penznem != akt_fiz_eszk_id.fizetoeszkozid)
                        fizetett += Round(it.arfolyam * it.osszeg,
                            App.alappenzkerek)
                }
                // A suggestion is made only while payments in other methods leave something due,
                // counting the expected tip.
                if (fizetett < fizetendoosszeg_total + elvaltborravalo) {
                    // aktivgomb already points at this non-zero method, so vegosszegkitesz drops
                    // any cash rounding before the amount due is computed.
                    if ((App.alappenznem == " Ft" || App.alappenznem == " Eu")
                        && (akt_fiz_eszk_id.fizetoeszkozid != 0L)
                    )
                        vegosszegkitesz()
                    // Example: 10000 due at rate 395 gives 25.3164, rounded to 25.32. The loop
                    // then adds 0.01 until round(rate * x) reaches the amount due without the
                    // expected tip.
                    var x = Round((fizetendoosszeg_total + elvaltborravalo - fizetett
                            - kuponkedvezmeny) / akt_fiz_eszk_id.arfolyam,2)
                    // raise the amount until after conversion it covers the remaining total
                    while (Round(akt_fiz_eszk_id.arfolyam * x, App.alappenzkerek)
                        < fizetendoosszeg_total - fizetett - kuponkedvezmeny
                    ) x += 0.01
                    // A VIP suggestion is capped at balance plus limit, the same ceiling that
                    // nagyfizet_Click enforces.
                    if (akt_fiz_eszk_id.fizetoeszkozid == 2L && x > vipegyenlegertek + viplimitertek) x =
                        vipegyenlegertek + viplimitertek
                    // The amount-discount button can never suggest more than maxosszegkedv.
                    if (i == osszegkedvgomb && x > maxosszegkedv) x = maxosszegkedv
                    // The dot is changed to a comma so the text matches what the keypad types.
                    fizetosszeg = ToString(x).replace('.',',')
                    // Writes the suggestion into the selected row, or into a new row when none is
                    // selected.
                    fizetesgridfrissit()
                }
            }
            else {
                aktivgomb = i
                // If the selected row already uses this method, it stays selected; otherwise the
                // last row of this method is chosen, or -1, and its amount is loaded into the
                // keypad.
                val gridsor = fizeteslist.getOrNull(kijeloltsor)

                if (gridsor == null || gridsor.penznem != akt_fiz_eszk_id.fizetoeszkozid) {
                    kijeloltsor = fizeteslist.indexOfLast { it.penznem == akt_fiz_eszk_id.fizetoeszkozid }
                    fizetesgrid_SelectionChange()
                }
                // Cash rounding depends on the active method, so the payable block is rebuilt
                // after each switch.
                vegosszegkitesz()
            }
        }
        catch (ex: Exception)
        { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Tapping the selected row again clears the selection.
     */
    fun fizetesgrid_valaszt(i: Int) {
        kijeloltsor = if (kijeloltsor == i) -1
            else i
        fizetesgrid_SelectionChange()
    }

    /**
     * Loads the selected row's amount into the keypad and makes the button holding that row's
     * method active; with no row selected the keypad text is cleared.
     */
    private fun fizetesgrid_SelectionChange() {
        val gridsor = fizeteslist.getOrNull(kijeloltsor)
        if (gridsor != null) {
            fizetosszeg = ToString(gridsor.osszeg).replace('.',',')
            if (aktpenznem()?.fizetoeszkozid != gridsor.penznem) {
                val g = penzgombok.indexOfFirst { it?.fizetoeszkozid == gridsor.penznem }
                if (g != -1) aktivgomb = g
            }
        }
        else fizetosszeg = ""
    }

    /**
     * Does nothing without an active method. With no selected row, a new row in the active method
     * is appended and selected, so later keys edit it. The paid total is then summed from every
     * row.
     */
    private fun fizetesgridfrissit() {
        val akt_fiz_eszk_id = aktpenznem() ?: return
        var gridsor = fizeteslist.getOrNull(kijeloltsor)
        if (gridsor == null) {
            gridsor = fizetestype().apply {
                osszeg = szamertek()
                hosszunev = akt_fiz_eszk_id.hosszunev + ":"
                rovidnev = akt_fiz_eszk_id.rovidnev
                penznem = akt_fiz_eszk_id.fizetoeszkozid
                alappenznem = akt_fiz_eszk_id.alappenznem
                arfolyam = akt_fiz_eszk_id.arfolyam
            }
            fizeteslist.add(gridsor)
            kijeloltsor = fizeteslist.size - 1
        }
        else gridsor.osszeg = szamertek()
        var fizetett = 0.0
        fizeteslist.forEach {
            // Each row is converted and rounded before summing: 5 at rate 400 adds 2000.
            fizetett += Round(it.arfolyam * it.osszeg, App.alappenzkerek)
        }
        // Runs before fizetesosszeg is set so that the setter compares against the current
        // rounding.
        vegosszegkitesz()
        fizetesosszeg = fizetett
        valtozas++
    }

    fun szam1_Click(szam: String) {
        // A "0" is ignored on empty text, so leading zeros never start an amount; "5" followed by
        // "0" gives "50".
        if (szam != "0" || fizetosszeg != "") {
            fizetosszeg = fizetosszeg + szam
            fizetesgridfrissit()
        }
    }

    fun szam00_Click() {
        // "00" is also ignored on empty text.
        if (fizetosszeg != "") {
            fizetosszeg = fizetosszeg + "00"
            fizetesgridfrissit()
        }
    }

    fun tizedes_Click() {
        // Only one decimal separator is allowed; "," on empty text is accepted and parses as 0.
        if (!fizetosszeg.contains(',') && !fizetosszeg.contains('.')) {
            fizetosszeg = fizetosszeg + ","
            fizetesgridfrissit()
        }
    }

    fun vissza_Click() {
        // Removes the last character; the row then takes the shorter value, or 0 once the text is
        // empty.
        if (fizetosszeg != "") {
            fizetosszeg = fizetosszeg.substring(0, fizetosszeg.length - 1)
            fizetesgridfrissit()
        }
    }

    /**
     * Removes the selected payment row. The selection is cleared first so that
     * fizetesgrid_SelectionChange empties the keypad instead of loading another row.
     */
    fun nagygomb_Click() {
        val i = kijeloltsor
        if (i >= 0 && i < fizeteslist.size) {
            kijeloltsor = -1
            fizeteslist.removeAt(i)
            var fizetett = 0.0
            fizeteslist.forEach {
                fizetett += Round(it.arfolyam * it.osszeg, App.alappenzkerek)
            }
            fizetesosszeg = fizetett
            fizetesgrid_SelectionChange()
            // Runs after the removal because cash rounding may return once only method-0 rows are
            // left.
            vegosszegkitesz()
            valtozas++
        }
    }

    /**
     * visszajaro = true selects change mode and false selects tip mode. With mentes, the choice is
     * written to settings and to the settings table, but only when it differs from the stored
     * value.
     */
    fun borravalogomg_Click(visszajaro:Boolean, mentes : Boolean = true) {

        visszajaroaktiv = visszajaro
        borravalocimke = App.szava( if (visszajaro) "Visszajáró:" else "Borravaló:")

        // The expected-tip slider appears only in tip mode with elvartborravalo = "1"; otherwise
        // any expected tip is first reset to 0 through elvbor_valt.
        if(!visszajaro && b.ertek("elvartborravalo")=="1")
            elvborlathato = true
        else {
            if(elvborszaz!=0) elvbor_valt(0)
            elvborlathato = false
        }

        var ertek: String = "1"

        if(!visszajaro) ertek = "0"

        if(mentes && b.ertek("visszajaro") != ertek){
            b["visszajaro"] = ertek
            try {
                // Also sets modo = 1 on the visszajaro settings row; a database error is only
                // logged, and the in-memory setting keeps the new value.
                adatbazis.ExecuteNonQuery(
                    adatbazis.kapcsolat(),
                    "UPDATE settings SET modo = 1, value = ? WHERE var = 'visszajaro'",
                    ertek
                )
            }  catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }
    }

    /**
     * True only when penztartipus is one of the listed values and vonalkodpenztarport is not
     * empty.
     */
    private fun priorszamla() : Boolean {
        return setOf("3", "6", "11", "14", "15").contains(b.ertek("penztartipus")) &&
                b.ertek("vonalkodpenztarport") != ""
    }

    /**
     * The Számla button is shown when either invoice path is available.
     */
    fun szamlalathato() : Boolean {
        return priorszamla() || b.ertek("szamlazzhu") != ""
    }

    /**
     * Clears the fields of both invoice data holders, so a new invoice never reuses earlier
     * customer data.
     */
    private fun szamlaadatoktorles(){
        priorszamlaadatok.adoszam = ""
        priorszamlaadatok.nev = ""
        priorszamlaadatok.varos = ""
        priorszamlaadatok.utca = ""
        priorszamlaadatok.hazszam = ""
        priorszamlaadatok.ira = ""
        priorszamlaadatok.megjegyzes = ""
        szamlazzhuszamlaadatok.torles()
    }

    fun szamla_Click(){
        try{
            // While a dialog is open or paying is still disabled, a press does nothing.
            if (prioszamlaablak != null || szamlazzablak != null) return
            if (nagyfizetenabled == false) return
            szamlaadatoktorles()
            // atutalas is computed from the methods of all entered payments by szamlazz.atutalase.
            var atutalas : Boolean = szamlazz.atutalase(fizeteslist.map{ it.penznem })
            var priori = false
            // The prioszamla dialog is used when szamlazzhu is not configured, or when atutalas is
            // false and priorszamla() holds; otherwise the szamlazzhuszamla dialog opens.
            if(b.ertek("szamlazzhu") == "" || (!atutalas && priorszamla())) priori = true
            if (!priori) {
                szamlazzablak = szamlazzhuszamla(f, atutalas)
                { w ->
                    szamlazzablak = null
                    // A null result means the dialog was cancelled; the field is already cleared,
                    // and nothing is paid.
                    if (w == null){
                        return@szamlazzhuszamla
                    }
                    else {
                        w.adatokba()
                        // true tells nagyfizet_Click to keep the invoice data the dialog just
                        // stored.
                        nagyfizet_Click(true)
                    }
                }
            }
            else {
                prioszamlaablak = prioszamla(f)
                { w ->
                    prioszamlaablak = null
                    if (w == null){
                        return@prioszamla
                    }
                    else {
                        // Each field is trimmed; megjegyzes is not set here, so it keeps the empty
                        // value from szamlaadatoktorles.
                        priorszamlaadatok.adoszam = w.adoszam.trim()
                        priorszamlaadatok.nev = w.nev.trim()
                        priorszamlaadatok.varos = w.varos.trim()
                        priorszamlaadatok.utca = w.utca.trim()
                        priorszamlaadatok.hazszam = w.hazszam.trim()
                        priorszamlaadatok.ira = w.ira.trim()
                        nagyfizet_Click(true)
                    }
                }
            }
        } catch (ex:Exception){globals.hiba(ex.message + globals.stacktrace(ex))}
    }

    /**
     * Checks run in order (amount-discount ceilings, globals.maxfiz, VIP cover, tip size), and
     * each failure shows a message and returns. A tip above 20 percent asks for confirmation
     * instead.
     */
    fun nagyfizet_Click(szamla : Boolean = false){
        try
        {
            // Az összegszerű kedvezmény nem lehet több a megengedett maximumnál
            if (!szamla) szamlaadatoktorles()
            var osszegszeru = 0.0
            // Rows with id -1000000 come from the amount-discount slot.
            for(element in fizeteslist.filter{it.penznem == -1000000L}) osszegszeru += element.osszeg
            if (osszegszeru > 0.0){
                if (osszegszeru > maxosszegkedv)
                { App.uzenet(f, App.szava("Az összegszerű kedvezmény nem lehet több mint") + " " +  Math.ToString(maxosszegkedv) + App.alappenznem, null);  return; }
                var maxosszegkedvuser = 0.0;
                // The user's own ceiling from the permission level; 0, null or no row means no
                // per-user ceiling.
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT IFNULL(jog_szintek.maxosszegkedv, 0) as maxosszegkedv FROM user JOIN jog_szintek ON user.jog_szint_id = jog_szintek.jogszintekid  WHERE user.userid = ?", globals.userid).use{
                        c-> while (c.moveToNext())
                {
                    maxosszegkedvuser = adatbazis.mezo(c, "maxosszegkedv").replace(',', '.').toDoubleOrNull() ?: 0.0

                }
                }
                if (maxosszegkedvuser > 0.0 && osszegszeru > maxosszegkedvuser)
                { App.uzenet(f, App.szava("Az összegszerű kedvezmény maximális összege") + " " +  Math.ToString(maxosszegkedvuser) + App.alappenznem + " " + App.szava("lehet!"), null);  return; }
            }

            // A null globals.maxfiz means no limit; the check uses fizetendoosszeg without the
            // coupon.
            val maxfiz = globals.maxfiz
            if (maxfiz != null && fizetendoosszeg > maxfiz)
            {
                App.uzenet(f, App.szava("Nincs jogosultsága ekkora összeghez!"), null);
                return;
            }
            // VIP számláról legfeljebb az egyenleg + limit fizethető (ahogy a gomb is legfeljebb ennyit ajánl fel)
            if (fizeteslist.filter { it.penznem == 2L }.sumOf { it.osszeg } > vipegyenlegertek + viplimitertek)
            { App.uzenet(f, App.szava("A VIP egyenleg nem fedezi a fizetést!"), null); return }
            
            
            // Paid minus fizetendoosszeg, ignoring coupon and rounding. With 1000 due, paying 1300
            // gives 300, which is above 20 percent, so a question is asked; paying 5100 gives
            // 4100, which is above 400 percent, so payment is refused.
            val borravaloosszeg = fizetesosszeg - fizetendoosszeg
            val adomany: Boolean = b.ertek("vevoadomany") == "1"
            
            // Both tip checks are skipped in change mode, with vevoadomany "1", or when the
            // payable is not positive.
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 4 && !visszajaroaktiv && !adomany)
            {
                App.uzenet(f, App.szava("A borravaló több mint 400%!"), null);
                return;
            }
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 0.2 && !visszajaroaktiv && !adomany)
            {
                // Only answer 1 continues to nagyfizet_vege; any other answer leaves the screen
                // unchanged.
                App.uzenet(f, App.szava("A borravaló több mint 20%!"), msgtipus.IgenNem)
                { e->
                    if (e == 1) nagyfizet_vege()
                }
                return
            }

            nagyfizet_vege()
        } catch (e:Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
    }

    /**
     * Stores the rounding, marks success and hands this session to f.simafizet_vege.
     */
    private fun nagyfizet_vege(){
        kerekitesvissza = fizetendolist.firstOrNull{ it.kerekites == 1 }?.fizetendoosszege ?: 0.0

        // A negative total with no payments gets one row in the active method for that amount, and
        // the rounding is dropped. With no active method the function returns without finishing.
        if (fizetendoosszeg < 0 && fizeteslist.isEmpty())
        { val akt = aktpenznem() ?: return; val fiz = fizetestype() ;
            with(fiz) {
                osszeg = fizetendoosszeg / akt.arfolyam; hosszunev = akt.hosszunev + ":";  rovidnev = akt.rovidnev; penznem = akt.fizetoeszkozid
                alappenznem = akt.alappenznem; arfolyam = akt.arfolyam }
            fizeteslist.add(fiz); kerekitesvissza = 0.0; fizetesosszeg = fizetendoosszeg;
        }
        sikeresfizetes = 1
        f.simafizet_vege(this)
    }

    /**
     * Copies the current order row to the new id fm.asztal_rendeles + 1 and moves every fizetgrid
     * item and its modifiers to that id, all in one transaction. It returns the new id, or null
     * when forgalommezok is null or any statement fails.
     */
    fun reszelonyugtaasztal(DB2: SQLiteDatabase, elonyugta_penznem: Long?): Long? {
        val fm = globals.forgalommezok ?: return null
        // Maps syncfel 1 to 2 and 3 to 4, keeps 2, 4 and null, and turns any other value into NULL
        // because the CASE has no ELSE.
        val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null THEN null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

        val ujid = fm.asztal_rendeles + 1

        val mezok = ArrayList<String>()
        // The column list is read from the table itself, so the copy follows whatever columns the
        // table has.
        adatbazis.Companion.ExecuteReader(DB2, "PRAGMA table_info(asztal_rendeles)").use {
            while (it.moveToNext())
                mezok.add(adatbazis.Companion.mezo(it, "name"))
        }
        // Each column is either copied by its own name in the SELECT or replaced by a literal. The
        // single "?" is bound to ujid ahead of the WHERE parameter.
        val ertekek = mezok.map {
            when (it) {
                "asztalrendelesid" -> "?"
                "rendeles_user_id" -> globals.userid.toString()
                "gep_id" -> App.gepid.toString()
                "munkanap_id" -> App.aktmunkanap.toString()
                "vegeido" -> "NULL"
                "status" -> "1"
                "helyszin_id" -> App.helyszin.toString()
                "syncfel" -> "NULL"
                "elonyugta_penznem" -> elonyugta_penznem?.toString() ?: "NULL"
                "elonyugta_nyomdb" -> "1"
                "zaras_osszeg",
                "zaras_borravalo",
                "zaras_kedvezmeny",
                "zaras_szervizdij",
                "astorno_id" -> "NULL"
                else -> it
            }
        }

        DB2.beginTransaction()
        try {
            adatbazis.Companion.ExecuteNonQuery(
                DB2,
                "INSERT INTO asztal_rendeles (" + mezok.joinToString(",") + ") SELECT " + ertekek.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?", ujid, f.asztalrendelesid)

            for (t in fizetgrid) {
                adatbazis.Companion.ExecuteNonQuery(DB2, "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendelesid = ?", ujid, t.rendelesid)
                adatbazis.Companion.ExecuteNonQuery(DB2, "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?", ujid, t.rendelesid)
            }
            // The new counter is stored in szinkron inside the same transaction.
            DB2.execSQL("UPDATE szinkron SET asztal_rendeles = '" + ujid + "'")
            DB2.setTransactionSuccessful()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return null
        } finally {
            DB2.endTransaction()
        }

        // The in-memory counter is advanced only after the transaction has ended without error.
        fm.asztal_rendeles = ujid
        return ujid
    }

    /**
     * Spreads an amount discount over the eligible main lines in proportion to their totals by
     * lowering termekar in the given list, so callers pass copies. It returns unchanged when the
     * discount exceeds the positive main-line total, that total is 0, or the discount is not
     * positive.
     */
    fun osszegkedvezmenyelosztas(grid: List<termekgridtyp_alap>, osszegkedvezmeny: Double) {
        var osszeg_total = 0.0
        var utolsofizetostermek = -1
        grid.withIndex().forEach { (j, t) ->
            if ((t.menu_id == null || t.menu_id == t.rendelesid) && t.termekarmod > 0.0) {
                if (t.kapkedvez == 1) utolsofizetostermek = j
                // The base total counts every positive main line, eligible or not.
                osszeg_total += Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
            }
        }
        if (osszeg_total < osszegkedvezmeny || osszeg_total == 0.0 || osszegkedvezmeny <= 0.0) return

        var csokkentestotal = 0.0
        grid.withIndex().forEach { (j, t) ->
            if (t.kapkedvez == 1 && (t.menu_id == null || t.menu_id == t.rendelesid)) {
                // The last eligible line takes whatever is left, so the parts add up to the
                // discount exactly. With eligible lines of 600 and 400 and a discount of 100, the
                // first gets round(60) = 60 and the last 40.
                if (j == utolsofizetostermek)
                    t.termekar = t.termekar - (osszegkedvezmeny - csokkentestotal) / t.termekdarab
                else {
                    // Each share is rounded to whole units and then spread per piece over
                    // termekdarab.
                    val csokkentes = Math.Round(t.termekarmod * osszegkedvezmeny * t.termekdarab / osszeg_total, 0)
                    csokkentestotal += csokkentes
                    t.termekar = t.termekar - csokkentes / t.termekdarab
                }
            }
        }
    }

    fun elonyugta_Click() {
        try {
            // Runs only with the elonyugta permission and when no print is already running.
            if (jogos.elonyugta != 0 && !elonyugtafut) {
                // The amount-discount slot never counts as the method of the pre-receipt.
                val akt = penzgombok.getOrNull(aktivgomb)?.takeIf { it.fizetoeszkozid != -1000000L }
                val DB2 = adatbazis.Companion.kapcsolat()
                val reszelonyugta = reszfizetes == 1 && b.ertek("elonyugta_zaras") != "0" // részfizetésnél az előnyugta új asztal_rendelés rekordot kap
                var nyugtaasztalrendelesid = f.asztalrendelesid
                if (reszelonyugta)
                    // A null from reszelonyugtaasztal stops here, before anything is printed.
                    nyugtaasztalrendelesid = reszelonyugtaasztal(DB2, akt?.fizetoeszkozid) ?: return
                else {
                    // The same CASE as reszelonyugtaasztal updates syncfel; status becomes 1 only
                    // with elonyugta_zaras "1", and the print counter rises by one each time.
                    val statusz = if (b.ertek("elonyugta_zaras") == "1") ", status = 1" else ""
                    adatbazis.Companion.ExecuteNonQuery(
                        DB2,
                        "UPDATE asztal_rendeles SET syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null THEN null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END" + statusz + ", elonyugta_penznem = ?, elonyugta_nyomdb = IFNULL(elonyugta_nyomdb, 0) + 1 WHERE asztalrendelesid = ?",
                        akt?.fizetoeszkozid, f.asztalrendelesid)
                }
                // A snapshot of afalist, replaced below when an amount discount changes the VAT
                // split.
                var afalist3 = afalist.toList()
                val kerekitesosszeg = fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
                val fizetoeszkozok = ArrayList<fizetestype>()
                var van_vip_fizetes = 0.0
                var osszegkedvezmeny = 0.0
                // Amount-discount rows are summed apart from real payments; the method-2 rows are
                // summed for the receipt.
                fizeteslist.forEach { fz ->
                    if (fz.penznem == -1000000L) osszegkedvezmeny += fz.osszeg
                    else {
                        fizetoeszkozok.add(fz)
                        if (fz.penznem == 2L) van_vip_fizetes += fz.osszeg
                    }
                }
                // With no real payment, one row in the active method is made up to cover
                // fizetendoosszeg_total, using the same 0.01 steps as penzgomb0_Click.
                if (fizetoeszkozok.isEmpty() && akt != null) {
                    val uj = fizetestype()
                    uj.osszeg = Math.Round(fizetendoosszeg_total / akt.arfolyam, 2)
                    while (Math.Round(uj.osszeg * akt.arfolyam, App.alappenzkerek) < fizetendoosszeg_total) uj.osszeg += 0.01
                    uj.hosszunev = akt.hosszunev + ":"
                    uj.rovidnev = akt.rovidnev
                    uj.penznem = akt.fizetoeszkozid
                    uj.arfolyam = akt.arfolyam
                    fizetoeszkozok.add(uj)
                }
                // The service charge total is taken from the VAT rows marked as service.
                val szervizek = afalist3.filter { it.szervizdije == 1 }
                val aktszervizdij = szervizek.sumOf { it.brutto }
                var nyugtagrid = fizetgrid
                if (osszegkedvezmeny > 0) {
                    // Clones are discounted, so the items and VAT table on screen keep their
                    // original prices.
                    nyugtagrid = fizetgrid.map { it.Clone() }
                    osszegkedvezmenyelosztas(nyugtagrid, osszegkedvezmeny)
                    hu.ixsavan.ixsavan.tableload.globals.afabontas(nyugtagrid, f.aktszerviz, aktszervizdij, if (b.ertek("afaosszevonas") == "1") 1 else 0, App.alappenzkerek, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("elvitelszerviz"))?.let {
                        afanevek(it)
                        afalist3 = it
                    }
                }
                // The receipt language comes from szamlanyelv (default 1) only when aktivnyelvek
                // lists at least two languages; otherwise it is 0.
                var akny = if (b.ertek("aktivnyelvek").split(',').size >= 2) {
                    b.ertek("szamlanyelv").toIntOrNull() ?: 1
                } else 0
                if (App.aktnyelv == 1 && akny == 1) akny = 0
                // The printed total adds the rounding and subtracts the amount discount.
                val szamlaosszeg = fizetendoosszeg + kerekitesosszeg - osszegkedvezmeny
                val visszajaro = if (visszajaroaktiv) 1 else 0
                // True when asztal_id equals gepid * -100; for such orders a plain pre-receipt
                // does not call f.elonyugta_vege.
                val gyors = f.asztal_id == App.gepid * -100L
                // Read on the UI thread before the print thread starts, so the thread uses values
                // from this moment.
                val asztalrendelesid = f.asztalrendelesid
                val szamlakid = (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L
                val asztalnev = f.asztalnev

                // Both flags are set before the thread starts and cleared only on the UI thread
                // when it ends.
                elonyugtafut = true

                f.nyomtatasfolyamatban = true

                Thread({
                    try {
                        // Runs in the same try as szamlanyomtatas, so an exception here also skips
                        // the receipt print.
                        konyhanyomtato.konyhanyomtato(
                            f,
                            asztalrendelesid,
                            "",
                            false,
                            false,
                            asztalnev,
                            false,
                            f.asztal_id)

                        szamlanyomtatas(
                            f,
                            nyugtaasztalrendelesid,
                            szamlakid,
                            DB2,
                            afalist3,
                            nyugtagrid,
                            App.Companion.szava("ELŐNYUGTA"),
                            "",
                            kerekitesosszeg,
                            f.aktszerviz,
                            0.0,
                            0,
                            akny,
                            0,
                            fizetoeszkozok,
                            szamlaosszeg,
                            van_vip_fizetes,
                            0.0,
                            visszajaro,
                            aktszervizdij,
                            null,
                            f.asztal_id,
                            asztalnev,
                            f.viptipus,
                            0
                        )
                    }
                    catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                    // The catch sits inside the thread body, so this tail runs whether printing
                    // succeeded or failed.
                    f.runOnUiThread {
                        elonyugtafut = false
                        f.nyomtatasfolyamatban = false
                        if (reszelonyugta) {
                            sikeresfizetes = 3
                            f.reszelonyugta_vege()
                        } else {
                            if (!gyors) {
                                sikeresfizetes = 2
                                f.elonyugta_vege()
                            }
                        }
                    }
                }, "elonyugta").start()
            }
        }
        catch (ex: Exception) {
            // Reached only when an error happens before the thread starts; the flag is cleared so
            // the button works again.
            elonyugtafut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Clears the result code, detaches this form from f and notifies f.
     */
    fun bezar() {
        sikeresfizetes = 0
        f.fizetesform = null
        f.fizetes_bezarva()
    }

    // Payment screen: the take-away and tip buttons, the amount panel, the keypad area,
    // the receipt and invoice buttons, and the pop-up windows.
    @Composable
    fun felulet() {
        // Reading the counter here makes the whole screen recompose each time valtozas is
        // incremented.
        val valtozas=this.valtozas
    Box(Modifier.fillMaxSize()
    .background(Color(0xff484443)).nemvillanokatt(),contentAlignment=Alignment.TopStart){
    Row(Modifier.fillMaxSize()){
    // Left column: the top toggle row, the amount panel with keypad, and the optional tip slider.
    Column(Modifier.padding(start=5.dp,top=10.dp).width(605.dp).clip(RoundedCornerShape(5.dp)).background(Color.Black)){

    Row(Modifier.fillMaxWidth().padding(start=10.dp,top=10.dp,end=10.dp).height(45.dp)){
    // Take-away toggling is offered only with vanelvitel "1" outside part payment, and is disabled
    // while f.fizetesfolyamatban is set.
    if(b.ertek("vanelvitel")=="1"&&reszfizetes==0){
    FeketeGomb(szava("Elvitel mind"),!f.fizetesfolyamatban,150,45,elvitelaktiv,onClick={elvitelgomb_Click()})
    }
    Spacer(Modifier.weight(1f))
    // Exactly one of the two buttons is drawn as selected, depending on visszajaroaktiv.
    if(borravalogomblathato){
    FeketeGomb(szava("Visszajáró"),true,150,45,visszajaroaktiv,onClick={borravalogomg_Click(true)})
    Spacer(Modifier.width(10.dp))
    FeketeGomb(szava("Borravaló"),true,150,45,!visszajaroaktiv,onClick={borravalogomg_Click(false)})
    }

    }

    Row(Modifier.fillMaxWidth().padding(start=10.dp,top=5.dp,end=10.dp,bottom=10.dp).height(552.5.dp)){
    osszegpanel()
    Column(Modifier.weight(1f).fillMaxHeight().padding(start=10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White).padding(10.dp)){
    Box(Modifier.fillMaxWidth().height(50.dp).background(Color(0xffEDEFEF)).border(1.dp,Color.Black),contentAlignment=Alignment.Center){
    // Shows the raw keypad text, comma included.
    Text(fizetosszeg,color=Color.Black,fontSize=25.sp,fontWeight=FontWeight.Bold)
    }
    Spacer(Modifier.height(10.dp))
    billentyuzet()

    }
    }
    if(elvborlathato){
    elvborcsuszka(Modifier.fillMaxWidth().padding(start=10.dp,end=10.dp,bottom=10.dp).height(100.dp))
    }
    }
    // Right column: the receipt preview with its print and pay buttons, then the invoice and back
    // buttons.
    Column(Modifier.width(409.dp).fillMaxHeight().padding(start=5.dp,top=10.dp,bottom=10.dp)){

                    Column(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(Color.Black).padding(10.dp)){
                        // The flag row replaces the title only when at least two languages are
                        // loaded.
                        if(zaszlok.size >= 2) {
                            zaszlosor()
                        } else {
                            Text(szava("Számla"), color=Color.White, modifier=Modifier.fillMaxWidth(), fontSize=30.sp, textAlign=TextAlign.Center)
                        }
                        Column(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(Color(0xffFEF8E6))) {
                            szamlakep(Modifier.weight(1f).fillMaxWidth())
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment=Alignment.CenterVertically) {
                                if(jogos.elonyugta!=0) {
                                    FeketeGomb(szava("Előnyugta"), !elonyugtafut, 130, onClick={elonyugta_Click()})
                                }
                                Spacer(Modifier.weight(1f))
                                // Enabled through nagyfizetenabled, which the fizetesosszeg setter
                                // turns on once nothing remains to pay.
                                FeketeGomb(szava("Fizet"),nagyfizetenabled,200,kiemelt=true,onClick={nagyfizet_Click()})

                            }
                            }

                        }
                        Row(Modifier.fillMaxWidth().padding(top=10.dp), horizontalArrangement=Arrangement.End) {
                            // The invoice button shares the same enabled condition as Fizet.
                            if(szamlalathato()){
                                FeketeGomb(szava("Számla"),nagyfizetenabled,200,kiemelt=true,onClick={szamla_Click()})
                                Spacer(Modifier.width(35.dp))
                            }

                            FeketeGomb(szava("Vissza"),true,140,onClick={bezar()})

                        }

                }
    }
                // Drawn last inside the outer Box, so an open dialog lies above the whole screen.
                prioszamlaablak?.felulet()
                szamlazzablak?.felulet()
    }
    }

    // ======================================================
    //  Összeg panel
    // ======================================================
    @Composable
    private fun osszegpanel() {
        // -----------------------------
        // panel szélessége és háttere
        // -----------------------------
        Column(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(5.dp))      // lekerekített sarkok
                .background(Color.White)            // fehér háttér
                .padding(10.dp),                    // belső távolság
        ) {
            // ----------------------------
            // 1) Fizetendő összeg + Fennmaradó + Borravaló
            // ----------------------------
            val sorok = arrayListOf<Pair<String, String>>()
            // Fixed summary rows; the tip row's label switches between tip and change with
            // borravalocimke.
            sorok.add(Pair(App.szava("Fizetendő:"), fizetendoszoveg))
            sorok.add(Pair(App.szava("Fennmaradó:"), fennmaradoszoveg ))
            sorok.add(Pair(borravalocimke, borravaloszoveg))
            // The expected-tip row appears only while the slider percent is above 0.
            if (elvborszaz>0)  sorok.add(Pair(App.szava("Elvárt borravaló:"),  globals.szamformaz(elvaltborravalo) + App.alappenznem))
            // VIP sor, ha van
            if (vipegyenlegszoveg != "") {
                // VIP rows stay hidden until getvipegyenleg has filled the texts.
                sorok.add(Pair(App.szava("VIP egyenleg:"), vipegyenlegszoveg))
            }
            if (viplimitszoveg != "") {
                sorok.add(Pair(App.szava("VIP limit:"), viplimitszoveg))
            }
            sorok.forEach { (cimke, ertek) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = cimke, modifier = Modifier.weight(1.3f), color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(text = ertek, modifier = Modifier.weight(1f), color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                }
            }
            // --------------------------------------
            // Fizetési mód sorok
            // --------------------------------------
            Spacer(modifier = Modifier.height(10.dp))
            // weight(1f) lets the payment list take whatever height the fixed rows and buttons
            // leave, so the buttons stay at the bottom. The rows are read with valtozas, which
            // changes when an amount is edited in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                if (valtozas >= 0) fizeteslist.forEachIndexed { i, elem ->
                    // A tap selects the row (or clears the selection); the selected row is highlighted.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (i == kijeloltsor) Color(0xFFFEF8E6) else Color.White)
                            .nemvillanokatt { fizetesgrid_valaszt(i) }
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(text = elem.hosszunev, modifier = Modifier.weight(1.3f), color = Color(0xFF333399), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // For rates other than 1 the amount shows on two lines, with the
                        // base-currency value in brackets.
                        Text(text = osszegnev(elem), modifier = Modifier.weight(1f), color = Color(0xFF333399), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    }
                }
            }
            // Selected whenever slot 11 is the active button.
            if (osszegkedvlathato()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    FeketeGomb(
                        App.szava("Összegszerű kedvezmény"),
                        true,
                        180,
                        50,
                        (aktivgomb == osszegkedvgomb), // aktív állapot
                        17 //fontSize
                    ) { penzgomb0_Click(osszegkedvgomb) }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Enabled only while a payment row is selected.
                FeketeGomb(
                    App.szava("Tétel törlése"),
                    (kijeloltsor != -1),
                    180 ) { nagygomb_Click() }
            }
        }
    }
    // ======================================================
    //  Zászlók sor - nyelvválasztás
    // ======================================================
    @Composable
    private fun zaszlosor() {
        // Flag taps go through nyelv_Click, which ignores the language already active.
        nyelvek.zaszlosor(Color.White) { nyelv_Click(it) }
    }

    @Composable
    private fun elvborcsuszka(modifier: Modifier) {
        val keretszinek = Color(0xFFFEF8E6)

        Box(
            modifier = modifier
                .clip(RoundedCornerShape(10.dp))
                .background(keretszinek)
                .padding(horizontal = 40.dp),
            contentAlignment = Alignment.TopStart
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val szel = maxWidth
                val fogszel = 40.dp
                // The track is the box width minus one knob, so the knob at 100 percent ends at
                // the right edge. A 500 dp box gives 460 dp, and 10 percent puts the knob at 230
                // dp.
                val palya = szel - fogszel
                // Five labels at steps 0..4 sit at fractions 0, 0.25, 0.5, 0.75 and 1 of the
                // track, so the last label's right edge meets the box's right edge. A tap sets
                // the tip to i * 5 percent, on the same 0..20 scale the drag uses.
                for (i in 0 until 5) {
                    Box(
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .offset(x = (palya * (i / 4f)))
                            .size(fogszel, 40.dp)
                            .nemvillanokatt { elvbor_valt(i * 5) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${i * 5}%",
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                val density = LocalDensity.current
                val palyapx = with(density) { palya.toPx() }
                val fogpx = with(density) { fogszel.toPx() }

                // Maps a pointer x position on the track to a step between 0 and 20.
                fun szazalekbol(x: Float): Int =
                    (((x - fogpx / 2) / palyapx).coerceIn(0f, 1f) * 20f).roundToInt()

                // Drag and tap both go through szazalekbol, measured from this box's left edge;
                // keying on palyapx restarts the detectors when the width changes. With palyapx
                // 460 and fogpx 40, x = 250 gives (250 - 20) / 460 = 0.5, so 10.
                Box(
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .fillMaxWidth()
                        .height(40.dp)
                        .pointerInput(palyapx) {
                            detectHorizontalDragGestures { change, _ ->
                                elvbor_valt(szazalekbol(change.position.x))
                            }
                        }
                        .pointerInput(palyapx) {
                            detectTapGestures { offset ->
                                elvbor_valt(szazalekbol(offset.x))
                            }
                        }
                ) {
                    val other = (elvborszaz / 20f)
                    val bal = (palya * other)
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .height(14.dp)
                            .background(Color.White)
                            .border(1.dp, Color.DarkGray)
                    )
                    // The filled bar ends at the knob's centre, its left offset plus half a knob
                    // width.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(bal + (fogszel / 2))
                            .height(14.dp)
                            .background(Color(0xFFFC9D38))
                    )
                    Box(
                        modifier = Modifier
                            .offset(x = bal)
                            .size(fogszel, 40.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFB86C1B))
                            .border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "$elvborszaz%",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun billentyuzet() {
        // Labels "p<n>" are currency slots n, and the others are digits, ",", "00" and "<". The
        // grid only covers slots p0..p10; slot 11 is reached through the button in osszegpanel.
        val sorok =
            listOf(
                listOf("p0", "p1", "p2", "p3"),
                listOf("1", "2", "3", "p4"),
                listOf("4", "5", "6", "p5"),
                listOf("7", "8", "9", "p6"),
                listOf(",", "0", "00", "<"),
                listOf("p10", "p9", "p8", "p7")
            )
        Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // Each row uses aspectRatio 4 over four equal-weight keys, so every key cell is square
            // before its 5 dp padding.
            sorok.forEach { rowKeys ->
                Row(
                        modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f * 4),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                ) {
                    // Minden billentyűhöz:
                    // 1. Adjunk kezelhető súlyt a megfelelő tárolónak (minden sorban 4 gomb lesz!)
                    // 2. Igazítsuk
                    rowKeys.forEach { key ->
                        Box(
                                modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .padding(5.dp),
                                contentAlignment = Alignment.TopStart,
                                propagateMinConstraints = false
                        ) {
                            // IDE KERÜLNEK A GOMBOK!!!
                            racsgomb(key)
                        }
                    }
                }
            }

            // Column futtatási keretének vége
        }
    }

    /**
     * A rate of exactly 1.0 gives one line, "amount shortname". Otherwise osszeg 5 at rate 400
     * shows 5 with its short name and, below it, 2000 in the base currency.
     */
    fun osszegnev(fz: fizetestype): String {
        // Azonos-e a fizetőeszköz az alappénzneménnyel?
        val azon = fz.arfolyam == 1.0
        return if (!azon) {
            // Ha nem, akkor mindkét összeget ki kell írni
            "${globals.szamformaz(fz.osszeg)} ${fz.rovidnev?:""}\n(${globals.szamformaz(
                Math.Round(
                    fz.osszeg * fz.arfolyam,
                    App.alappenzkerek
                )
            )}${App.alappenznem})"
        } else globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev?:"")
    }

    // One button of the keypad grid; labels starting with "p" are currency buttons
    @Composable
    private fun racsgomb(g: String) {
        when (g) {   // choose the button and its action by the label
            "00" -> FeketeGomb("00", true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { szam00_Click() })
            "," -> FeketeGomb(",", true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { tizedes_Click() })
            "<" -> FeketeGomb("", true, 0, 1000, false, 0, false, false, false, true, false, false, false, onClick = { vissza_Click() })
            else ->
                if (g.startsWith("p")) {
                    // The labels are fixed in billentyuzet, so the text after "p" is always a slot
                    // index within 0..10.
                    val g_szam = g.substring(1).toInt()
                    val penznem = penzgombok[g_szam]
                    val gombnev =  penznem?.rnev ?: ""
                    // An empty slot draws a blank, disabled key that is never selected.
                    val mehet =  if (penznem != null) penznem.tamogatott else false
                    FeketeGomb(gombnev, enabled =  mehet, width =  0, height = 1000, selected = (aktivgomb == g_szam && penznem != null), fontsize = 24, ismetel = false, kiemelt =  false, szamgomb = false, vissza = false, kisgomb = false, piros = false, kek = false, onClick = {penzgomb0_Click(g_szam)})
                }
                else
                    FeketeGomb(g, true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { szam1_Click(g) })

        }
    }

    // a számla és az adatainak összeállítása, a megadott modifier-hez igazítva
    @Composable
    private fun szamlakep(modifier: Modifier) {
        // a számla képének összeállítása
        val scrollState= rememberScrollState()
        // The base currency text without its leading space goes into the price column header.
        val penznem= App.alappenznem.trim().toString()

        Column(
            modifier = modifier
                .verticalScroll(scrollState)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Order on screen: headers, column titles, lines, VAT table, payable rows, then info
            // and footer.
            szamlaresz(fejleckep)
            szamlaresz(fejlec2kep)
            // oszlopfejléc a számla táblájához
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                fejcella(sz("Mennyiség"), 1f,TextAlign.Start)
                fejcella(sz("Tétel"),2f,TextAlign.Start)
                fejcella(sz("Ár")+" (${penznem})",1f,TextAlign.End)
            }
            elvalaszto()
            // a számla tartalmának a listája szépen megjelenítve
            szamlalista.forEach { s->
                // betűméret: a módosító sorok kisebbek
                val bmeret= if (s.modosito) 14.sp else 16.sp
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text= s.darab, modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = bmeret)
                    Text(text= s.nev.trim(), modifier = Modifier.weight(2f)
                        .padding(start= if (s.modosito) 10.dp else 0.dp),
                        color= Color.Black, fontSize = bmeret,
                        fontStyle = if (s.modosito) FontStyle.Italic else FontStyle.Normal)
                    Text(text= s.osszeg, modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = bmeret,
                        textAlign= TextAlign.End)
                }
            }
            elvalaszto()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                fejcella("", 2f,TextAlign.Start)
                fejcella(sz("Nettó"), 1f,TextAlign.End)
                fejcella(sz("Áfa"), 1f,TextAlign.End)
                fejcella(sz("Bruttó"), 1f,TextAlign.End)
            }
            // maga az áfabontás táblázata
            afalist.forEach{ a->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text= a.afanev?:"", modifier = Modifier.weight(2f),
                        color= Color.Black, fontSize = 16.sp)
                    Text(text= globals.szamformaz(a.netto), modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = 16.sp,
                        textAlign= TextAlign.End)
                    Text(text= globals.szamformaz(a.afa), modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = 16.sp,
                        textAlign= TextAlign.End)
                    Text(text= globals.szamformaz(a.brutto), modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = 16.sp,
                        textAlign= TextAlign.End)
                }
            }
            elvalaszto()
            // a fizetendő összegek sorai
            fizetendolist.forEach{ fz->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text= fz.fizetendonev, modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = fz.betumeret.sp,
                        fontWeight = if(fz.felkover) FontWeight.Bold else FontWeight.Normal)
                    Text(text= fz.fizetendoosszeg, modifier = Modifier.weight(1.3f),
                        color= Color.Black, fontSize = fz.betumeret.sp,
                        fontWeight = if(fz.felkover) FontWeight.Bold else FontWeight.Normal,
                        textAlign= TextAlign.End)
                }
            }
            // számlainfó és lábléc
            szamlaresz(szamlainfokep)
            szamlaresz(lableckep)
        }
    }

    // Draws nothing when the part is missing or its text is blank
    @Composable
    private fun szamlaresz(resz: Pair<AnnotatedString, TextAlign>?) {
        // Nothing is drawn for null or whitespace-only text, so an empty template takes no space.
        if ((resz != null) && (resz.first.text.isNotBlank()))
        {
            Text(
                text = resz.first,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                color = Color.Black,
                textAlign = resz.second
            )
        }
    }

    @Composable
    private fun RowScope.fejcella(szoveg: String, suly: Float, igazitas:TextAlign) {
        // Cells share a row by weight, so the header columns line up with the data rows that use
        // the same weights.
        Text(
            text = szoveg,
            modifier = Modifier
                .weight(suly),
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = igazitas
        )
    }

    @Composable
    private fun elvalaszto() {
        // A 1 dp black rule with 5 dp above and below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .height(1.dp)
                .background(Color.Black)
        )
    }
}
