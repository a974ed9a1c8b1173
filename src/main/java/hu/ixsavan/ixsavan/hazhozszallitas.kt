/*
 * Runs the home-delivery screen across six tabs: pending orders, closed orders of the current
 * workday, delivery fees by postal code, customer addresses with geocoding and a map, general and
 * platform settings, and courier cash reconciliation. Each tab index in lap has a loader that
 * refills a Compose state list from SQLite, and lapvalt calls that loader whenever the tab
 * changes. Actions write to asztal_rendeles and related tables, advance the sync flag through
 * syncfelcase, start an immediate sync on a background thread where shown, and then reload the
 * affected list. The companion's rendelesbetolt prices one order and feeds both the pending totals
 * and the closed-order item panel. New row ids come from counters in globals.forgalommezok, which
 * are written to the szinkron table inside the same transaction as the insert.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.modositokgridtype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import java.text.SimpleDateFormat
import java.util.Locale

// Házhozszállítás: függő és lezárt rendelések, futárdíjak, címek, általános és platform beállítások, futár rovancs
class hazhozszallitas : FruitForm() {
    /**
     * Entry points that need no instance: opening the screen, and pricing an order on any given
     * connection.
     */
    companion object {
        /**
         * Advances the sync flag on an updated row: 2 and NULL stay as they are, 1 becomes 2, and
         * 3 and 4 become 4. The CASE has no ELSE, so any other value becomes NULL. The text is
         * spliced at the start of each UPDATE's SET clause, so a comma must follow it.
         */
        private const val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
        // A házhozszállítás virtuális asztala -gepid (napizaras: -100 és 0 közé eső asztal_id = Házhozszállítás)
        private const val hazhozfeltetel = "asztal_rendeles.asztal_id < 0 AND asztal_rendeles.asztal_id >= -100"

        /**
         * REORDER_TO_FRONT brings an already running instance forward instead of stacking a second
         * one. A failed start is only reported through globals.hiba.
         */
        fun megnyit(ablak: Activity) {
            try {
                ablak.startActivity(Intent(ablak, hazhozszallitas::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        /** Egy asztalrendelés tételei módosítókkal és a vendég végösszege; fizetettekis = a már fizetett sorok is. */
        fun rendelesbetolt(db: SQLiteDatabase, asztalrendelesid: Long, fizetettekis: Boolean): rendelestetelek? {
            // Builds the result in three passes: first the order's service percentage, then the
            // non-storno item rows in rendelesid order, then the valid modifiers attached to those
            // rows. Totals are computed last. Rows whose fizetve is 1000 are left out unless
            // fizetettekis is true. Any exception is logged and returns null; fuggofeltolt counts
            // that as 0, and lezarttetelekbetolt leaves its panel empty.
            try {
                val t = rendelestetelek()
                // A missing or non-numeric szervizdij yields 0, which makes every row's service
                // share 0.
                t.aktszerviz = adatbazis.ExecuteScalar(db, "SELECT IFNULL(szervizdij, 0) FROM asztal_rendeles WHERE asztalrendelesid = ?", asztalrendelesid)?.toDoubleOrNull() ?: 0.0
                adatbazis.ExecuteReader(db, "SELECT rendelesid, rendeles.termek_id AS termek_id, IFNULL(ter_ki_id, 0) AS ter_ki_id, IFNULL(termek_nev, '') AS termek_nev, IFNULL(termek_db, 1) AS termek_db, IFNULL(termek_ar, 0) AS termek_ar, " +
                        "kedvezmeny_szzlk, kedvezmeny_id, rendeles.menu_id AS menu_id, IFNULL(rafaertek, 0) AS rafaertek, IFNULL(termek.afa_id, 0) AS afa_id, IFNULL(elvitel, 0) AS elvitel, IFNULL(rtermekszerviz, 0) AS rtermekszerviz, IFNULL(kiszerelesnev, '') AS kiszerelesnev, IFNULL(kor_szam, 0) AS kor_szam " +
                        "FROM rendeles LEFT JOIN termek ON termekid = rendeles.termek_id LEFT JOIN termek_kiszereles ON termekkiszerelesid = ter_ki_id LEFT JOIN kiszereles ON kiszerelesid = kiszereles_id " +
                        "WHERE asztal_rendeles_id = ? AND storno_id IS NULL" + (if (fizetettekis) "" else " AND IFNULL(fizetve, 0) != 1000") + " ORDER BY rendelesid", asztalrendelesid).use { c ->
                    while (c.moveToNext()) {
                        // NULL columns are already replaced by defaults in the SELECT. The
                        // discount columns are not, so an item without a discount keeps null
                        // instead of 0.
                        val tt = termekgridtyp_alap()
                        tt.rendelesid = globals.ertekl(c, "rendelesid")
                        tt.termekid = globals.ertekl(c, "termek_id")
                        tt.termekkiszerelesid = globals.ertekl(c, "ter_ki_id")
                        tt.termeknev = App.ekezetconvert(adatbazis.mezo(c, "termek_nev"))
                        tt.kiszerelesnev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                        tt.termeknev_teljes = tt.termeknev + " " + tt.kiszerelesnev
                        // A quantity that does not parse falls back to 1, not 0, so such a row
                        // still counts once.
                        tt.termekdarab = adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 1.0
                        tt.teljesar = adatbazis.mezo(c, "termek_ar").toDoubleOrNull() ?: 0.0
                        tt.kedvezmeny_szaz = adatbazis.mezo(c, "kedvezmeny_szzlk").toDoubleOrNull()
                        tt.kedvezmeny_id = adatbazis.mezo(c, "kedvezmeny_id").toDoubleOrNull()?.toLong()
                        tt.kedvezmenyszazalek = tt.kedvezmeny_szaz
                        // The discounted unit price is rounded at App.alappenzkerek + 2 digits.
                        // With teljesar 1000 and kedvezmeny_szaz 12.5 it is 1000 × 0.875 = 875; a
                        // null discount means no reduction.
                        tt.termekar = Math.Round(tt.teljesar * (1 - (tt.kedvezmeny_szaz ?: 0.0) / 100), App.alappenzkerek + 2)
                        tt.menu_id = adatbazis.mezo(c, "menu_id").toDoubleOrNull()?.toLong()
                        tt.afa_ertek = adatbazis.mezo(c, "rafaertek").toDoubleOrNull() ?: 0.0
                        tt.afaid = globals.ertekl(c, "afa_id")
                        // elvitel, rtermekszerviz and kor_szam are read as Long and narrowed to
                        // Int. elviteles and termekszerviz later decide whether the row earns a
                        // service charge.
                        tt.elviteles = globals.ertekl(c, "elvitel").toInt()
                        tt.termekszerviz = globals.ertekl(c, "rtermekszerviz").toInt()
                        tt.kor_szame = globals.ertekl(c, "kor_szam").toInt()
                        t.termekek.add(tt)
                    }
                }
                // Modifiers for the whole order are loaded in insertion order and attached
                // afterwards. If a modifier's item was filtered out above (storno or fizetve
                // 1000), it finds no match and is skipped by the continue.
                adatbazis.ExecuteReader(db, "SELECT rendeles_id, modosito_id, IFNULL(mod_ar, 0) AS mod_ar, IFNULL(mod_darab, 0) AS mod_darab FROM rendeles_modositok WHERE asztal_rendeles_id = ? AND invalid IS NULL ORDER BY rendelesmodositokid", asztalrendelesid).use { c ->
                    while (c.moveToNext()) {
                        val tt = t.termekek.firstOrNull { it.rendelesid == globals.ertekl(c, "rendeles_id") } ?: continue
                        // Name, type and quantity come from the in-memory App.modositok map, and a
                        // modifier missing from it keeps empty or zero values. Price and count
                        // always come from the order's own row.
                        val am = App.modositok[globals.ertekl(c, "modosito_id")]
                        val m = modositokgridtype()
                        m.modositoid = globals.ertekl(c, "modosito_id")
                        m.modosito_nev = am?.modosito_nev ?: ""
                        m.modosito_tipus = am?.modosito_tipus ?: 0
                        m.modosito_mennyiseg = am?.modosito_mennyiseg ?: 0.0
                        m.modosito_ar = adatbazis.mezo(c, "mod_ar").toDouble()
                        // The stored mod_ar is used as both the current and the full price.
                        m.modosito_teljesar = m.modosito_ar
                        m.modosito_darab = adatbazis.mezo(c, "mod_darab").toDouble().toInt()
                        tt.modositok.add(m)
                    }
                }
                // Vendégár soronként kerekítve; a szervizdíj a menütételek és a szervizmentes sorok nélkül (asztalfeltolt.fizetes)
                val kerek = MidpointRounding.AwayFromZero
                // Take-away rows are excluded from the service charge only when this setting is
                // exactly "1". Any other value, or a missing settings object, lets them count.
                val elvitelszerviz = App.beallitasok?.ertek("elvitelszerviz") ?: ""
                var szerviz = 0.0
                for (tt in t.termekek) {
                    // A row is skipped entirely when its menu_id is set and differs from its own
                    // rendelesid. Only rows with no menu_id, or whose menu_id equals their own
                    // rendelesid, enter the totals.
                    if (tt.menu_id != null && tt.menu_id != tt.rendelesid) continue
                    t.vendegar += tt.autofizetendoosszeg
                    // The row's autofizetendoosszeg is added to the guest price even when the row
                    // is then kept out of the service base. That happens for a non-positive
                    // termekarmod, a nonzero termekszerviz flag, or a take-away row while
                    // elvitelszerviz is "1".
                    if (tt.termekarmod <= 0 || tt.termekszerviz != 0 || (elvitelszerviz == "1" && tt.elviteles != 0)) continue
                    // Each line total is rounded to the currency before the percentage is applied.
                    // For termekarmod 1250, termekdarab 2 and aktszerviz 10, the row adds 2500 ×
                    // 10 / 100 = 250.
                    szerviz += Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, kerek) * t.aktszerviz / 100
                }
                // The per-row shares are summed unrounded and rounded only once here. At zero
                // decimals, shares of 0.4 and 0.4 give 0.8, which becomes 1, not 0 + 0.
                t.vendegszervizdij = Math.Round(szerviz, App.alappenzkerek, kerek)
                // vendegosszeg is the figure fuggofeltolt shows; the delivery fee is added there,
                // not here.
                t.vendegosszeg = t.vendegar + t.vendegszervizdij
                return t
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
                // null tells the caller the order could not be priced; the error has already been
                // reported.
                return null
            }
        }
    }

    /**
     * Holds what rendelesbetolt produces: the priced rows, the service percentage in aktszerviz,
     * and the totals, where vendegosszeg = vendegar + vendegszervizdij.
     */
    class rendelestetelek {
        val termekek = ArrayList<termekgridtyp_alap>()
        var vendegosszeg = 0.0
        var vendegar = 0.0
        var vendegszervizdij = 0.0
        var aktszerviz = 0.0
    }

    /**
     * One preformatted pending-list row. felvetel is the start time, with a prefix when the order
     * is scheduled. ugyfeladatok is name and phone on one line and the address on the next. osszeg
     * already includes the delivery fee. cimid and telefonszam are kept so the customer dialog can
     * be reopened and the address can be shown on the map.
     */
    class fuggorendelestype(
        val asztalrendelesid: Long, val status: Int, val cimid: Long?, val telefonszam: String,
        val felvetel: String, val ugyfeladatok: String, val futarnev: String, val fizetoeszkoz: String,
        val osszeg: Double, val statusstr: String, val megjegyzes: String,
    )

    /**
     * One postal-code fee row as stored in hazhoz_futardij.
     */
    class futardijtype(val futardijid: Long, val iranyitoszam: String, val futardij: Double)

    /**
     * One closed-order row with every column already converted to display text: times cut by ido
     * and amounts formatted by globals.szamformaz.
     */
    class lezarttype(
        val asztalrendelesid: Long, val felvetel: String, val elkuldes: String, val zaras: String, val elkeszitesiido: String,
        val osszeg: String, val ugyfelnev: String, val cim: String, val futarnev: String, val futardij: String, val penznem: String,
    )

    /**
     * One row of the Addresses tab. kord1 and kord2 are nullable, and both must be present for the
     * address to reach a map.
     */
    class beallcimtype(val cimekid: Long, val nev: String, val irsz: String, val varos: String, val utca: String, val hazszam: String, val kord1: Double?, val kord2: Double?) {
        /**
         * Display form "postcode city, street number". An empty part still leaves its separator
         * behind.
         */
        val cim: String get() = "$irsz $varos, $utca $hazszam"
    }

    // --- állapot ---
    var lap by mutableStateOf(0)
    /**
     * Both dialogs are created on first use and then kept for the activity's lifetime. Their
     * felulet() is composed every time the screen is.
     */
    val ugyfelablak by lazy { hazhozugyfel(this) }
    val netpincerablak by lazy { hazhoznetpincer(this) }
    /**
     * Pending orders, always replaced as a whole by fuggofeltolt. The selection is kept as an
     * asztalrendelesid in fuggokijelolt (−1 means none), so it survives reloads that reorder the
     * rows.
     */
    val fuggolista = mutableStateListOf<fuggorendelestype>()
    var fuggokijelolt by mutableStateOf(-1L)
    /**
     * Preparation time in minutes, seeded from the mennyiido setting. Each new order stores it as
     * an integer, or 0 when the text is not numeric.
     */
    var mennyiido by mutableStateOf("")
    /**
     * While true, the no-open-workday popup is shown; its Ok button sets it back to false.
     */
    var munkanapablak by mutableStateOf(false)
    /**
     * Header text announcing incoming platform orders; it stays empty while there are none.
     */
    var ujdarab by mutableStateOf("")
    // választó ablak (futár / fizetőeszköz)
    var valasztocim by mutableStateOf("")
    /**
     * Picker entries as (id, label). A non-empty valasztocim is what opens the picker popup.
     */
    val valasztolista = mutableStateListOf<Pair<Long, String>>()
    /**
     * Receives the picked id. It is invoked only from the picker buttons, after the popup has
     * already been closed.
     */
    private var valasztokesz: ((Long) -> Unit)? = null

    val lezartlista = mutableStateListOf<lezarttype>()
    /**
     * Backing state for the closed-order selection. Writing through lezartkijelolt also reloads
     * the item panel, while lezarttetelekbetolt reads this field directly to avoid retriggering
     * itself.
     */
    private var lezartkijeloltallapot by mutableStateOf(-1)
    var lezartkijelolt: Int
        get() = lezartkijeloltallapot
        set(value) { lezartkijeloltallapot = value; lezarttetelekbetolt() }
    /**
     * Items of the selected closed order as (quantity text, name, amount).
     */
    val lezarttetelek = mutableStateListOf<Triple<String, String, String>>()

    val futardijlista = mutableStateListOf<futardijtype>()
    /**
     * Selected fee row id, −1 when none. The two text fields below are the editor, so a new fee
     * can be typed without selecting a row first.
     */
    var futardijkijelolt by mutableStateOf(-1L)
    var futardijirsz by mutableStateOf("")
    var futardijertek by mutableStateOf("")

    /**
     * Loaded address pages, concatenated. beallcimkijelolt is an index into this list, not an id,
     * which is why it is reset whenever page 1 reloads.
     */
    val beallcimlista = mutableStateListOf<beallcimtype>()
    var beallcimkijelolt by mutableStateOf(-1)
    var beallcimkereses by mutableStateOf("")
    /**
     * Number of the last page loaded; beallcim_vege compares it with the list size to tell a full
     * page from the end of the data.
     */
    private var beallcimoldal = 1
    /**
     * The open map dialog, or null. Closing the dialog sets this back to null.
     */
    var terkepablak: terkep? by mutableStateOf(null)

    /**
     * Mirror of the general and platform settings. beallitasbetolt fills these fields, and only
     * altalanosmentes_Click writes them back.
     */
    var futardijmegnevezes by mutableStateOf("")
    var honlaprendeles by mutableStateOf(false)
    var hazhozhonlapauto by mutableStateOf(false)
    var honlapkapcstermek by mutableStateOf(false)
    var brandapprendelesek by mutableStateOf(false)
    var woltapi by mutableStateOf(false)
    var netpincerapi by mutableStateOf(false)
    var netpincerdirekt by mutableStateOf(false)
    var woltszamla by mutableStateOf(false)
    var woltgoszamla by mutableStateOf(false)
    var foodoraszamla by mutableStateOf(false)
    var foodoragoszamla by mutableStateOf(false)
    /**
     * Decides whether the fee returned by the customer dialog is stored on the order; when false,
     * every order gets 0.
     */
    var futardijbeall by mutableStateOf(false)

    data class futartype(val futarid: Long, val futarnev: String)
    /**
     * Active couriers for the reconciliation tab; rovancsfutarkijelolt is an index into this list.
     */
    val futarlista = mutableStateListOf<futartype>()
    var rovancsfutarkijelolt by mutableStateOf(-1)
    val rovancssorok = mutableStateListOf<Triple<String, String, String>>()
    /**
     * Amount the selected courier still has to hand in, as computed by rovancsfutar_valt.
     */
    var rovancsleado by mutableStateOf(0.0)

    /**
     * Translates a UI text through App.szava.
     */
    fun szava(szo: String): String = App.szava(szo)

    /**
     * Registers this instance in App.hazhozform, then loads settings and fills the pending list
     * before the content is set, so the first frame already shows data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.hazhozform = this
        globals.aktstack = "hazhozszallitas"
        mennyiido = App.beallitasok?.ertek("mennyiido") ?: ""
        beallitasbetolt()
        fuggofeltolt()
        setContent { felulet() }
    }

    /**
     * The pending list is reloaded every time the activity returns to the foreground, so items
     * added in order entry show up in the totals.
     */
    override fun onResume() {
        super.onResume()
        globals.aktstack = "hazhozszallitas"
        fuggofeltolt()
    }

    /**
     * The global reference is cleared only if it still points to this instance, because a newer
     * instance may have registered itself in the meantime.
     */
    override fun onDestroy() {
        if (App.hazhozform === this) App.hazhozform = null
        super.onDestroy()
    }

    /**
     * On idle timeout, returns to MainWindow with CLEAR_TOP, which removes the activities stacked
     * above it, and finishes this one.
     */
    override fun tetlenkilepes() {
        startActivity(Intent(this, MainWindow::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Back opens the table map, reusing a running instance if there is one, and ends this screen.
     */
    fun vissza_Click() {
        startActivity(Intent(this, asztalterkep::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        finish()
    }

    /**
     * Takes characters 11–15, which are HH:mm in a "yyyy-MM-dd HH:mm…" timestamp. Strings shorter
     * than 16 characters, including an empty time, are returned unchanged.
     */
    private fun ido(s: String): String = if (s.length >= 16) s.substring(11, 16) else s

    // ---------------------------------------------------------------------------------------
    // Függő rendelések

    fun fuggofeltolt() {
        // Lists orders on the home-delivery virtual tables that are new (status NULL), sent (1) or
        // scheduled (3) and not cancelled, oldest first. Rows are collected into a separate list
        // and swapped in at the end. The UI therefore never sees a half-filled list, and an
        // exception keeps the previous contents.
        try {
            val db = adatbazis.kapcsolat()
            val uj = ArrayList<fuggorendelestype>()
            adatbazis.ExecuteReader(db, "SELECT asztalrendelesid, IFNULL(asztal_rendeles.status, 0) AS status, IFNULL(kezdoido, '') AS kezdoido, hazhozcim_id, IFNULL(hazhoz_futardij, 0) AS futardij, " +
                    "IFNULL(hazhoz_ugyfel.nev, IFNULL(virt_nev, '')) AS nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') AS telefonszam, IFNULL(iranyitoszam, '') AS iranyitoszam, IFNULL(hazhoz_cimek.varos, '') AS varos, " +
                    "IFNULL(utca, '') AS utca, IFNULL(hazszam, '') AS hazszam, IFNULL(emelet, '') AS emelet, IFNULL(ajto, '') AS ajto, IFNULL(futarnev, '') AS futarnev, IFNULL(hosszunev, '') AS fizetoeszkoz, " +
                    "IFNULL(asztal_rendeles_megjegyzes, IFNULL(megjegyzesblokk, '')) AS megjegyzes " +
                    "FROM asztal_rendeles LEFT JOIN hazhoz_cimek ON cimekid = hazhozcim_id LEFT JOIN hazhoz_ugyfel ON ugyfelid = ugyfel_id LEFT JOIN hazhoz_futar ON futarid = hazhozfutar_id " +
                    "LEFT JOIN fizetoeszkoz ON fizetoeszkozid = elonyugta_penznem " +
                    "WHERE $hazhozfeltetel AND (asztal_rendeles.status IS NULL OR asztal_rendeles.status IN (1, 3)) AND astorno_id IS NULL ORDER BY kezdoido, asztalrendelesid").use { c ->
                while (c.moveToNext()) {
                    val id = globals.ertekl(c, "asztalrendelesid")
                    // The status column is read through IFNULL, so NULL arrives as 0 and gets the
                    // new-order label.
                    val status = globals.ertekl(c, "status").toInt()
                    // m reads a column as text with accent conversion. It is defined inside the
                    // loop and captures the cursor.
                    val m = fun(s: String) = App.ekezetconvert(adatbazis.mezo(c, s))
                    var cim = m("utca") + " " + m("hazszam")
                    // Floor and door are appended only when a floor is given, so a door without a
                    // floor is dropped. For example, utca "Fő u.", hazszam "5", emelet "2" and
                    // ajto "3" give "Fő u. 5 2/3".
                    if (m("emelet") != "") cim += " " + m("emelet") + (if (m("ajto") != "") "/" + m("ajto") else "")
                    val futardij = adatbazis.mezo(c, "futardij").toDoubleOrNull() ?: 0.0
                    // The shown total is the unpaid items plus service charge from rendelesbetolt,
                    // plus the stored delivery fee. This runs an extra set of queries for each
                    // pending order on the same connection.
                    val osszeg = (rendelesbetolt(db, id, false)?.vendegosszeg ?: 0.0) + futardij
                    // A NULL hazhozcim_id fails to parse and becomes null; fuggoterkep_Click later
                    // queries with −1 in its place.
                    uj.add(fuggorendelestype(id, status, adatbazis.mezo(c, "hazhozcim_id").toDoubleOrNull()?.toLong(), m("telefonszam"),
                        (if (status == 3) szava("Időzített") + " " else "") + ido(m("kezdoido")),
                        m("nev") + " " + m("telefonszam") + "\n" + m("iranyitoszam") + " " + m("varos") + ", " + cim,
                        m("futarnev"), m("fizetoeszkoz"), osszeg,
                        when (status) { 1 -> szava("Kiszállítás alatt"); 3 -> szava("Időzített"); else -> szava("Új") },
                        m("megjegyzes")))
                }
            }
            fuggolista.clear()
            fuggolista.addAll(uj)
            // Both refresh calls run on every reload, including onResume and tab switches.
            hazhoz_netpincer_sync.kellnetpincerfrissites()
            hazhoz_netpincer_sync.kioskfrissites()
            val n = hazhoz_netpincer_sync
            // The header shows the summed size of the four pending collections, but only when
            // vanuj() is true. With sizes 2, 1, 0 and 0 it reads the translated label followed by
            // 3.
            ujdarab = if (n.vanuj()) szava("Új rendelések:") + " " + (n.netpincerdarab.size + n.woltdarab.size + n.honlapdarab.size + n.kioskdarab.size) else ""
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Sorra kattintás: kijelölés; nyit = a rendelés megnyitása a felütésben. */
    fun sor_Click(f: fuggorendelestype, nyit: Boolean) {
        // Selects the order by its id; nyit also opens it for item entry.
        fuggokijelolt = f.asztalrendelesid
        if (nyit) rendelesnyit(f.asztalrendelesid)
    }

    /**
     * Looks up the selection in the current list. It returns null when the selected order is no
     * longer pending, and then the action handlers do nothing.
     */
    private fun kijeloltfuggo(): fuggorendelestype? = fuggolista.firstOrNull { it.asztalrendelesid == fuggokijelolt }

    private fun rendelesnyit(asztalrendelesid: Long) {
        // Opens item entry for the order on table −App.gepid, the virtual table of this device's
        // delivery orders. The remaining numeric arguments are passed as fixed values.
        termekfelutes.megnyit(this, asztalrendelesid, -App.gepid, 0, 1, 0, 0)
    }

    fun ujrendeles_Click() {
        // An App.aktmunkanap of −1 means no workday is open. No order is created then, and
        // MunkanapablakBeallitas runs instead of the customer dialog.
        if (App.aktmunkanap == -1L) {
            MunkanapablakBeallitas(this)()
            return
        }
        // The customer dialog returns the chosen address id and its fee. A null address creates
        // nothing.
        ugyfelablak.megnyit(null, "") { cimid, futardij -> if (cimid != null) ujrendeles(cimid, futardij) }
    }

    /** Új telefonos rendelés a kiválasztott címre; a tételeket a felütés veszi fel a -gepid asztalon. */
    fun ujrendeles(cimid: Long, futardij: Double?): Long {
        // The counters in globals.forgalommezok are required; without them the method returns −1
        // before writing anything.
        try {
            val fm = globals.forgalommezok ?: return -1
            val db = adatbazis.kapcsolat()
            // Customer name and billing address are copied onto the new row as virt_nev and
            // hazhoz_szamlacim.
            val nev = adatbazis.ExecuteScalar(db, "SELECT nev FROM hazhoz_ugyfel JOIN hazhoz_cimek ON ugyfel_id = ugyfelid WHERE cimekid = ?", cimid)
            val szamlacim = adatbazis.ExecuteScalar(db, "SELECT szamlacim FROM hazhoz_ugyfel JOIN hazhoz_cimek ON ugyfel_id = ugyfelid WHERE cimekid = ?", cimid)
            val dij = if (futardijbeall) futardij ?: 0.0 else 0.0
            // The next id is the in-memory counter + 1. It is persisted to szinkron inside the
            // insert's transaction and copied back to the counter only after commit, so a failed
            // insert leaves the counter unchanged and the same id is tried next time.
            val id = fm.asztal_rendeles + 1
            db.beginTransaction()
            try {
                // gep_id is the device, and asztal_id is its negation, which puts the order inside
                // hazhozfeltetel. szekszam and szervizdij start at 0.
                adatbazis.ExecuteNonQuery(db, "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id, rendeles_user_id, szekszam, kezdoido, helyszin_id, virt_nev, hazhozcim_id, hazhoz_futardij, hazhoz_szamlacim, mennyiido, szervizdij) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, 0)",
                    id, App.aktmunkanap, -App.gepid, App.gepid, globals.userid, globals.curtime(), App.helyszin, nev, cimid, dij, szamlacim, mennyiido.toIntOrNull() ?: 0)
                db.execSQL("UPDATE szinkron SET asztal_rendeles = ?", arrayOf<Any>(id))
                // Counts orders per city by matching the address's varosleiras. A city without a
                // hazhoz_varos row is not counted.
                adatbazis.ExecuteNonQuery(db, "UPDATE hazhoz_varos SET rendeles_darab = IFNULL(rendeles_darab, 0) + 1 WHERE varosleiras = (SELECT varosleiras FROM hazhoz_cimek WHERE cimekid = ?)", cimid)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            fm.asztal_rendeles = id
            // The new order becomes the selection, the list reloads to include it, and item entry
            // opens right away.
            fuggokijelolt = id
            fuggofeltolt()
            rendelesnyit(id)
            return id
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return -1
        }
    }

    fun ugyfelmodosit_Click() {
        // Without a selected pending order nothing happens.
        val f = kijeloltfuggo() ?: return
        ugyfelablak.megnyit(f.cimid, f.telefonszam) { cimid, futardij ->
            if (cimid != null) {
                // Changing the address also rewrites the delivery fee: the dialog's fee when fees
                // by postal code are on, otherwise 0. Either way the earlier value is overwritten.
                adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE asztal_rendeles SET $syncfelcase, hazhozcim_id = ?, hazhoz_futardij = ? WHERE asztalrendelesid = ?",
                    cimid, if (futardijbeall) futardij ?: 0.0 else 0.0, f.asztalrendelesid)
                fuggofeltolt()
            }
        }
    }

    /**
     * The title is set last. The popup in felulet() shows only while the title is non-empty, so
     * the list and callback are ready by the time it appears.
     */
    private fun valaszto(cim: String, lista: List<Pair<Long, String>>, kesz: (Long) -> Unit) {
        valasztolista.clear()
        valasztolista.addAll(lista)
        valasztokesz = kesz
        valasztocim = cim
    }

    /**
     * The SQL must return the id in column 0 and the label in column 1. A NULL label becomes an
     * empty string.
     */
    private fun lista(sql: String): List<Pair<Long, String>> {
        val l = ArrayList<Pair<Long, String>>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use { c -> while (c.moveToNext()) l.add(Pair(c.getLong(0), App.ekezetconvert(c.getString(1) ?: ""))) }
        return l
    }

    /** Futár hozzárendelése: a rendelés elküldött (status 1) lesz. */
    fun futar_Click() {
        // Offers active couriers by name; picking one sends the order.
        val f = kijeloltfuggo() ?: return
        valaszto(szava("Futár"), lista("SELECT futarid, futarnev FROM hazhoz_futar WHERE invalid IS NULL ORDER BY futarnev")) { futarid -> elkuld(f.asztalrendelesid, futarid) }
    }

    /**
     * Sets courier, status 1 and send time in one UPDATE. The status IS NULL condition means only
     * new orders change, so a sent or scheduled order keeps its courier and time.
     */
    fun elkuld(asztalrendelesid: Long, futarid: Long) {
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE asztal_rendeles SET $syncfelcase, hazhozfutar_id = ?, status = 1, elkuldido = ? WHERE asztalrendelesid = ? AND status IS NULL",
            futarid, globals.curtime(), asztalrendelesid)
        fuggofeltolt()
    }

    /** Lezárás a választott fizetőeszközzel: számla, kifizetés, zárás (hazhozwolt.zaras). */
    fun lezaras_Click() {
        // Offers every payment method in id order; picking one closes the order.
        val f = kijeloltfuggo() ?: return
        valaszto(szava("Fizetőeszköz"), lista("SELECT fizetoeszkozid, hosszunev FROM fizetoeszkoz ORDER BY fizetoeszkozid")) { fid -> lezaras(f.asztalrendelesid, fid) }
    }

    /**
     * Steps run in this order: store the payment method on the row, close through hazhozwolt,
     * start a background sync, clear the selection, then reload both the pending and the closed
     * list.
     */
    fun lezaras(asztalrendelesid: Long, fizetoeszkozid: Long) {
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE asztal_rendeles SET $syncfelcase, elonyugta_penznem = ? WHERE asztalrendelesid = ?", fizetoeszkozid, asztalrendelesid)
        hazhozwolt.zaras(hazhozwolt.zarandoasztalrendeles(asztalrendelesid, globals.userid))
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
        fuggokijelolt = -1
        fuggofeltolt()
        lezartfeltolt()
    }

    // ---------------------------------------------------------------------------------------
    // Lezárt rendelések (az aktuális munkanapé)

    fun lezartfeltolt() {
        // Lists closed (status 2) delivery orders of the current workday, most recently closed
        // first.
        try {
            lezartlista.clear()
            // perc is the whole minutes from taking to sending: the julianday difference in days ×
            // 1440, truncated by CAST, so 25.9 minutes shows as 25. An order without a send time
            // gets no time text. A NULL payment method is joined as id 1.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT asztalrendelesid, IFNULL(kezdoido, '') AS kezdoido, IFNULL(elkuldido, '') AS elkuldido, IFNULL(vegeido, '') AS vegeido, " +
                    "CAST((julianday(elkuldido) - julianday(kezdoido)) * 1440 AS INTEGER) AS perc, IFNULL(zaras_osszeg, 0) AS osszeg, IFNULL(hazhoz_ugyfel.nev, IFNULL(virt_nev, '')) AS nev, " +
                    "IFNULL(iranyitoszam, '') || ' ' || IFNULL(hazhoz_cimek.varos, '') || ', ' || IFNULL(utca, '') || ' ' || IFNULL(hazszam, '') AS cim, IFNULL(futarnev, '') AS futarnev, IFNULL(hazhoz_futardij, 0) AS futardij, IFNULL(hosszunev, '') AS penznem " +
                    "FROM asztal_rendeles LEFT JOIN hazhoz_cimek ON cimekid = hazhozcim_id LEFT JOIN hazhoz_ugyfel ON ugyfelid = ugyfel_id LEFT JOIN hazhoz_futar ON futarid = hazhozfutar_id " +
                    "LEFT JOIN fizetoeszkoz ON fizetoeszkozid = IFNULL(elonyugta_penznem, 1) WHERE $hazhozfeltetel AND asztal_rendeles.status = 2 AND munkanap_id = ? ORDER BY vegeido DESC", App.aktmunkanap).use { c ->
                while (c.moveToNext()) {
                    val m = fun(s: String) = App.ekezetconvert(adatbazis.mezo(c, s))
                    lezartlista.add(lezarttype(globals.ertekl(c, "asztalrendelesid"), ido(m("kezdoido")), ido(m("elkuldido")), ido(m("vegeido")),
                        if (m("elkuldido") == "") "" else m("perc") + " " + szava("perc"), globals.szamformaz(adatbazis.mezo(c, "osszeg").toDoubleOrNull() ?: 0.0),
                        m("nev"), m("cim"), m("futarnev"), globals.szamformaz(adatbazis.mezo(c, "futardij").toDoubleOrNull() ?: 0.0), m("penznem")))
                }
            }
            // Resetting the selection through the property setter also empties the item panel.
            lezartkijelolt = -1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * An out-of-range index such as −1 leaves the panel empty. fizetettekis is true, so paid rows
     * are listed as well.
     */
    private fun lezarttetelekbetolt() {
        lezarttetelek.clear()
        val l = lezartlista.getOrNull(lezartkijeloltallapot) ?: return
        val t = rendelesbetolt(adatbazis.kapcsolat(), l.asztalrendelesid, true) ?: return
        // Each triple is (quantity text, full name, amount).
        for (tt in t.termekek) lezarttetelek.add(Triple(tt.darabnyomtat, tt.termeknev + " " + tt.kiszerelesnev, globals.szamformaz(tt.autofizetendoosszeg)))
    }

    /**
     * Three-column row: a fixed 60 dp column, a flexible column and a fixed 100 dp column. The
     * reconciliation tab draws its rows with it.
     */
    @Composable
    fun tetelsor3(a: String, b: String, c: String) {
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(a, Modifier.width(60.dp), fontSize = 13.sp)
            Text(b, Modifier.weight(1f), fontSize = 13.sp)
            Text(c, Modifier.width(100.dp), fontSize = 13.sp)
        }
    }

    // ---------------------------------------------------------------------------------------
    // Futárdíjak irányítószám szerint

    fun futardijfeltolt() {
        // Reloads the fee table, sorted by postal code as text.
        futardijlista.clear()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT futardijid, IFNULL(iranyitoszam, '') AS iranyitoszam, IFNULL(futardij, 0) AS futardij FROM hazhoz_futardij ORDER BY iranyitoszam").use { c ->
            while (c.moveToNext()) futardijlista.add(futardijtype(globals.ertekl(c, "futardijid"), adatbazis.mezo(c, "iranyitoszam"), adatbazis.mezo(c, "futardij").toDoubleOrNull() ?: 0.0))
        }
    }

    /**
     * Selecting a row copies it into the editor fields. Saving then matches by postal code, not by
     * the selected id.
     */
    fun futardijsor_Click(f: futardijtype) {
        futardijkijelolt = f.futardijid
        futardijirsz = f.iranyitoszam
        futardijertek = Math.ToString(f.futardij)
    }

    /**
     * Upsert keyed by postal code: an existing row gets the new fee, otherwise a row is inserted
     * with id maxid + 1. A comma works as the decimal mark, so "1,5" becomes 1.5. An unparsable
     * fee or an empty postcode returns silently and keeps the inputs.
     */
    fun futardijmentes_Click() {
        try {
            val irsz = futardijirsz.trim()
            val dij = futardijertek.trim().replace(',', '.').toDoubleOrNull() ?: return
            if (irsz == "") return
            val db = adatbazis.kapcsolat()
            val id = adatbazis.ExecuteScalar(db, "SELECT futardijid FROM hazhoz_futardij WHERE iranyitoszam = ?", irsz)?.toDoubleOrNull()?.toLong()
            if (id != null) adatbazis.ExecuteNonQuery(db, "UPDATE hazhoz_futardij SET $syncfelcase, futardij = ? WHERE futardijid = ?", dij, id)
            else adatbazis.ExecuteNonQuery(db, "INSERT INTO hazhoz_futardij (futardijid, iranyitoszam, futardij) VALUES (?, ?, ?)", globals.maxid("hazhoz_futardij", db) + 1, irsz, dij)
            // Sync runs on its own thread, and the editor is cleared so the next entry starts
            // empty.
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            futardijkijelolt = -1
            futardijirsz = ""
            futardijertek = ""
            futardijfeltolt()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Címek: lista (50-es oldalak), koordináták, térkép

    fun beallcimfeltolt(oldal: Int) {
        // Page 1 starts a fresh list and clears the selection; higher pages append to it. The
        // search text is accent-normalised, lowercased and wrapped in % for a contains-match on
        // three description columns. An empty search gives "%%", which matches every non-null
        // value.
        try {
            if (oldal == 1) { beallcimlista.clear(); beallcimkijelolt = -1 }
            beallcimoldal = oldal
            val k = "%" + globals.ekezetcsere(beallcimkereses).lowercase().trim() + "%"
            // Pages hold 50 rows, so page 3 gives LIMIT 100, 50. Only rows with neither
            // invalidation flag set are listed, ordered by leiras.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT cimekid, IFNULL(nev, '') AS nev, IFNULL(iranyitoszam, '') AS iranyitoszam, IFNULL(varos, '') AS varos, IFNULL(utca, '') AS utca, IFNULL(hazszam, '') AS hazszam, kord1, kord2 " +
                    "FROM hazhoz_cimek JOIN hazhoz_ugyfel ON ugyfelid = ugyfel_id WHERE cinvalid IS NULL AND invalid IS NULL AND (lower(leiras) LIKE ? OR lower(utcaleiras) LIKE ? OR lower(varosleiras) LIKE ?) " +
                    "ORDER BY leiras LIMIT " + ((oldal - 1) * 50) + ", 50", k, k, k).use { c ->
                while (c.moveToNext()) {
                    val m = fun(s: String) = App.ekezetconvert(adatbazis.mezo(c, s))
                    beallcimlista.add(beallcimtype(globals.ertekl(c, "cimekid"), m("nev"), m("iranyitoszam"), m("varos"), m("utca"), m("hazszam"),
                        adatbazis.mezo(c, "kord1").toDoubleOrNull(), adatbazis.mezo(c, "kord2").toDoubleOrNull()))
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun beallcim_vege() {
        // Fetches the next page only when the last fetch filled its page. With page 2 loaded and
        // 87 rows, 87 < 100, so nothing more is fetched.
        if (beallcimlista.size >= beallcimoldal * 50) beallcimfeltolt(beallcimoldal + 1)
    }

    fun beallcim_valt(i: Int) {
        // Stores a list index, not an address id.
        beallcimkijelolt = i
    }

    /** A kijelölt cím koordinátái OpenStreetMap geokódolással (hazhoz_cimek.kord1/kord2). */
    fun geokod_Click() {
        // Index and row are captured before the network call. Geocoding runs on a new thread, and
        // its result is applied on the UI thread.
        val i = beallcimkijelolt
        val c = beallcimlista.getOrNull(i) ?: return
        Thread {
            try {
                val k = osm.geokod(c.irsz, c.varos, c.utca, c.hazszam)
                runOnUiThread {
                    // A null result means the lookup found no match.
                    if (k == null) App.uzenet(this, szava("A cím nem található!"), null)
                    else {
                        // Coordinates are saved for the captured address id. The visible row is
                        // replaced only if the same address is still at that index, because the
                        // list may have been reloaded in the meantime.
                        koordinatamentes(c.cimekid, k.first, k.second)
                        if (beallcimlista.getOrNull(i)?.cimekid == c.cimekid)
                            beallcimlista[i] = beallcimtype(c.cimekid, c.nev, c.irsz, c.varos, c.utca, c.hazszam, k.first, k.second)
                    }
                }
            } catch (ex: Exception) {
                // A failed lookup is logged and then reported to the user like an address that was
                // not found.
                globals.hiba(ex.message + globals.stacktrace(ex))
                runOnUiThread { App.uzenet(this, szava("A cím nem található!"), null) }
            }
        }.start()
    }

    /**
     * Saves the coordinates with the sync flag advanced, then starts a background sync.
     */
    fun koordinatamentes(cimekid: Long, kord1: Double, kord2: Double) {
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE hazhoz_cimek SET $syncfelcase, kord1 = ?, kord2 = ? WHERE cimekid = ?", kord1, kord2, cimekid)
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
    }

    /** Térkép: a kijelölt cím, vagy ha nincs kijelölés, a lista minden koordinátás címe. */
    fun terkep_Click() {
        // Uses the selected address alone, or the whole loaded list when nothing is selected. Rows
        // missing either coordinate are dropped, so the !! calls below never see null.
        val l = (beallcimlista.getOrNull(beallcimkijelolt)?.let { listOf(it) } ?: beallcimlista).filter { it.kord1 != null && it.kord2 != null }
        // The three lists are parallel: position n holds kord1, kord2 and the label of the same
        // address.
        terkepablak = terkep(l.map { it.kord1!! }, l.map { it.kord2!! }, l.map { it.nev + "\n" + it.cim })
    }

    /** A függő rendelések címei a térképen (a cím koordinátái, ha már megvannak). */
    fun fuggoterkep_Click() {
        // Runs one query per pending order. Orders whose address has no coordinates, or that have
        // no address (−1 is passed for a null id), add nothing, which keeps the three lists
        // index-aligned.
        val k1 = ArrayList<Double>(); val k2 = ArrayList<Double>(); val nevek = ArrayList<String>()
        for (f in fuggolista) adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT kord1, kord2 FROM hazhoz_cimek WHERE cimekid = ? AND kord1 IS NOT NULL AND kord2 IS NOT NULL", f.cimid ?: -1L).use { c ->
            if (c.moveToFirst()) { k1.add(c.getDouble(0)); k2.add(c.getDouble(1)); nevek.add(f.ugyfeladatok) }
        }
        terkepablak = terkep(k1, k2, nevek)
    }

    // ---------------------------------------------------------------------------------------
    // Általános és platform beállítások

    private fun beallitasbetolt() {
        // Without a settings object nothing is loaded and the fields keep their values. A plain
        // flag is on only for exactly "1".
        val b = App.beallitasok ?: return
        val be = fun(s: String) = b.ertek(s) == "1"
        futardijmegnevezes = b.ertek("futardijmegnevezes")
        honlaprendeles = be("honlaprendeles")
        hazhozhonlapauto = be("hazhozhonlapauto")
        honlapkapcstermek = be("honlapkapcstermek")
        brandapprendelesek = be("brandapprendelesek")
        // These two settings may hold a value other than "1", so any value except empty and "0"
        // counts as on.
        woltapi = b.ertek("woltapi").let { it != "" && it != "0" }
        netpincerapi = b.ertek("netpincerapi").let { it != "" && it != "0" }
        netpincerdirekt = be("netpincerdirekt")
        woltszamla = be("woltszamla")
        woltgoszamla = be("woltgoszamla")
        foodoraszamla = be("foodoraszamla")
        foodoragoszamla = be("foodoragoszamla")
        futardijbeall = be("futardij")
    }

    /**
     * Updates the in-memory setting first, then the settings row whose var matches. No row is
     * inserted when the var does not exist.
     */
    private fun beallitasment(nev: String, ertek: String) {
        App.beallitasok?.set(nev, ertek)
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE settings SET modo = 1, value = ? WHERE var = ?", App.ekezetconvert_vissza(ertek), nev)
    }

    /**
     * Writes every field of the General tab, starts a background sync and confirms with a message.
     * Without a settings object nothing is saved.
     */
    fun altalanosmentes_Click() {
        try {
            val b = App.beallitasok ?: return
            val ki = fun(v: Boolean) = if (v) "1" else "0"
            beallitasment("futardijmegnevezes", futardijmegnevezes)
            beallitasment("honlaprendeles", ki(honlaprendeles))
            beallitasment("hazhozhonlapauto", ki(hazhozhonlapauto))
            beallitasment("honlapkapcstermek", ki(honlapkapcstermek))
            beallitasment("brandapprendelesek", ki(brandapprendelesek))
            // Az API-kulcsos beállításoknál bekapcsolva a meglévő kulcs marad
            for ((nev, v) in listOf("woltapi" to woltapi, "netpincerapi" to netpincerapi)) {
                val regi = b.ertek(nev)
                beallitasment(nev, if (!v) "0" else if (regi != "" && regi != "0") regi else "1")
            }
            beallitasment("netpincerdirekt", ki(netpincerdirekt))
            beallitasment("woltszamla", ki(woltszamla))
            beallitasment("woltgoszamla", ki(woltgoszamla))
            beallitasment("foodoraszamla", ki(foodoraszamla))
            beallitasment("foodoragoszamla", ki(foodoragoszamla))
            beallitasment("futardij", ki(futardijbeall))
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            App.uzenet(this, szava("Mentve!"), null)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Futár rovancs: a futár mai (munkanapi) lezárt rendelései fizetőeszközönként, a leadandó összeg

    fun futarfeltolt() {
        // Reloading the couriers also resets the selection and the reconciliation rows.
        futarlista.clear()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT futarid, IFNULL(futarnev, '') AS futarnev FROM hazhoz_futar WHERE invalid IS NULL ORDER BY futarnev").use { c ->
            while (c.moveToNext()) futarlista.add(futartype(globals.ertekl(c, "futarid"), App.ekezetconvert(adatbazis.mezo(c, "futarnev"))))
        }
        rovancsfutarkijelolt = -1
        rovancssorok.clear()
    }

    /**
     * Groups the courier's closed orders of the workday by payment method. Each group shows its
     * count of distinct orders and its total converted at the workday rate, which is 1 when no
     * rate is stored. leado sums only the methods with leadoba = 1. Delivery fees are then
     * subtracted once per order unless hazhoz_futardijlead = 1, and reconciliations already
     * recorded are subtracted last.
     */
    fun rovancsfutar_valt(i: Int) {
        try {
            rovancsfutarkijelolt = i
            rovancssorok.clear()
            rovancsleado = 0.0
            val f = futarlista.getOrNull(i) ?: return
            val db = adatbazis.kapcsolat()
            var leado = 0.0
            adatbazis.ExecuteReader(db, "SELECT IFNULL(hosszunev, '') AS hosszunev, COUNT(DISTINCT asztalrendelesid) AS darab, SUM(rendkifiz_osszeg * IFNULL(arfolyam, 1)) AS osszeg, " +
                    "SUM(CASE WHEN IFNULL(fizetoeszkoz.leadoba, 0) = 1 THEN rendkifiz_osszeg * IFNULL(arfolyam, 1) ELSE 0 END) AS leado " +
                    "FROM asztal_rendeles JOIN rendeles_kifizetes ON rendeles_kifizetes.asztal_rendeles_id = asztalrendelesid JOIN fizetoeszkoz ON fizetoeszkozid = rendeles_kifizetes.penznem " +
                    "LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = rendeles_kifizetes.penznem AND munkanap_arfolyam.munkanap_id = asztal_rendeles.munkanap_id " +
                    "WHERE asztal_rendeles.munkanap_id = ? AND asztal_rendeles.status = 2 AND hazhozfutar_id = ? GROUP BY fizetoeszkozid ORDER BY fizetoeszkozid", App.aktmunkanap, f.futarid).use { c ->
                while (c.moveToNext()) {
                    rovancssorok.add(Triple(App.ekezetconvert(adatbazis.mezo(c, "hosszunev")), adatbazis.mezo(c, "darab"), globals.szamformaz(adatbazis.mezo(c, "osszeg").toDoubleOrNull() ?: 0.0)))
                    leado += adatbazis.mezo(c, "leado").toDoubleOrNull() ?: 0.0
                }
            }
            // a futárdíj rendelésenként egyszer
            leado -= adatbazis.ExecuteScalar(db, "SELECT SUM(CASE WHEN IFNULL(hazhoz_futardijlead, 0) = 1 THEN 0 ELSE IFNULL(hazhoz_futardij, 0) END) FROM asztal_rendeles " +
                    "WHERE munkanap_id = ? AND status = 2 AND hazhozfutar_id = ?", App.aktmunkanap, f.futarid)?.toDoubleOrNull() ?: 0.0
            // Example: 10000 in a leadoba method and 5000 in another method, with fees of 800,
            // give 9200. An earlier reconciliation of 4000 then leaves 5200, and a "Rovancs" row
            // shows −4000.
            val rovancs = adatbazis.ExecuteScalar(db, "SELECT SUM(osszeg) FROM hazhoz_futartranzakcio WHERE tipus = 2 AND futar_id = ? AND ft_munkanap_id = ?", f.futarid, App.aktmunkanap)?.toDoubleOrNull() ?: 0.0
            if (rovancs != 0.0) rovancssorok.add(Triple(szava("Rovancs"), "", globals.szamformaz(-rovancs)))
            rovancsleado = leado - rovancs
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** A leadott összeg rögzítése futártranzakcióként (tipus 2 = rovancs). */
    fun rovancs_Click() {
        // Does nothing with no selected courier, with missing counters or with a zero amount. Ids
        // follow the same scheme as ujrendeles: counter + 1, persisted in szinkron inside the
        // transaction, and copied to the counter only after commit.
        try {
            val f = futarlista.getOrNull(rovancsfutarkijelolt) ?: return
            val fm = globals.forgalommezok ?: return
            if (rovancsleado == 0.0) return
            val db = adatbazis.kapcsolat()
            val id = fm.hazhoz_futartranzakcio + 1
            db.beginTransaction()
            try {
                adatbazis.ExecuteNonQuery(db, "INSERT INTO hazhoz_futartranzakcio (futartranzakcioid, futar_id, osszeg, tipus, ft_munkanap_id, tranzakcioido) VALUES (?, ?, ?, 2, ?, ?)",
                    id, f.futarid, rovancsleado, App.aktmunkanap, globals.curtime())
                db.execSQL("UPDATE szinkron SET hazhoz_futartranzakcio = ?", arrayOf<Any>(id))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            fm.hazhoz_futartranzakcio = id
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            // Recomputing now subtracts the new record as well. In the example above, 9200 − (4000
            // + 5200) = 0, so the button becomes disabled.
            rovancsfutar_valt(rovancsfutarkijelolt)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // ---------------------------------------------------------------------------------------
    // Felület

    fun lapvalt(i: Int) {
        // Each tab reloads its data when entered. The Addresses tab restarts at page 1, and the
        // General tab rereads the settings, which discards toggles that were not saved.
        lap = i
        when (i) {
            0 -> fuggofeltolt()
            1 -> lezartfeltolt()
            2 -> futardijfeltolt()
            3 -> beallcimfeltolt(1)
            4 -> beallitasbetolt()
            5 -> futarfeltolt()
        }
    }

    /**
     * Draws the tab bar, the current tab and the overlays. Tabs 2–4 need a nonzero hazhoz_beall
     * and tab 5 a nonzero hazhoz_admin. Hidden tabs keep their index, so lap stays within 0–5.
     * Dialogs and popups come after the main column inside the same Box, so they draw on top of
     * it.
     */
    @Composable
    fun felulet() {
        Box(Modifier.fillMaxSize().background(Color(0xFF3A3A3A))) {
            Column(Modifier.fillMaxSize().padding(8.dp)) {
                Row(Modifier.fillMaxWidth().height(50.dp), Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
                    val lapok = listOf(szava("Függő"), szava("Lezárt"), szava("Futárdíj"), szava("Címek"), szava("Általános"), szava("Rovancs"))
                    for (i in lapok.indices) {
                        val jog = when (i) { 2, 3, 4 -> jogos.hazhoz_beall; 5 -> jogos.hazhoz_admin; else -> 1 }
                        if (jog != 0) FeketeGomb(lapok[i], width = 120, height = 45, selected = lap == i, fontsize = 15) { lapvalt(i) }
                    }
                    Text(ujdarab, Modifier.weight(1f), color = Color.Yellow, fontSize = 15.sp)
                    FeketeGomb(szava("Vissza"), width = 120, height = 45, fontsize = 15) { vissza_Click() }
                }
                Box(Modifier.fillMaxWidth().weight(1f).padding(top = 6.dp).FruitHatter(2).padding(8.dp)) {
                    // Any lap value other than 0–4 shows the reconciliation tab.
                    when (lap) {
                        0 -> fuggolap()
                        1 -> lezartlap()
                        2 -> futardijlap()
                        3 -> cimeklap()
                        4 -> altalanoslap()
                        else -> rovancslap()
                    }
                }
            }
            ugyfelablak.felulet()
            netpincerablak.felulet()
            // The map dialog closes by clearing terkepablak.
            terkepablak?.felulet { terkepablak = null }
            if (valasztocim != "") felugro(420, 500) {
                Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.spacedBy(8.dp)) {
                    txt(valasztocim, true, false, 1)
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                        // The popup hides itself before running the callback, so a callback that
                        // opens another picker through valaszto is not closed again.
                        for (v in valasztolista) FeketeGomb(v.second, height = 45) { valasztocim = ""; valasztokesz?.invoke(v.first) }
                    }
                    FeketeGomb(szava("Mégsem"), height = 45, kisgomb = true) { valasztocim = "" }
                }
            }
            if (munkanapablak) felugro(420, 200) {
                Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.SpaceBetween) {
                    txt(szava("Nincs nyitott munkanap!"), true, true, 2)
                    FeketeGomb(szava("Ok"), height = 45) { munkanapablak = false }
                }
            }
        }
    }

    /**
     * Each order's row is blue when selected, otherwise alternating grey and white. Its click and
     * double-click handlers come from helper factories bound to the row, and the action buttons
     * sit below the list.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun fuggolap() {
        Column(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(fuggolista.size) { i ->
                    val f = fuggolista[i]
                    val kijelolt = f.asztalrendelesid == fuggokijelolt
                    val betu = if (kijelolt) Color.White else Color.Black
                    Layout(content = {
                        Row(Modifier.fillMaxWidth().background(if (kijelolt) Color(0xFF1059FF) else if (i % 2 == 0) Color(0xFFEEEEEE) else Color.White)
                            .combinedClickable(onClick = HazhozszallitasFuggosor41(this@hazhozszallitas, f), onDoubleClick = HazhozszallitasFuggosor31(this@hazhozszallitas, f))
                            .padding(horizontal = 4.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
                            Box(Modifier.weight(0.8f)) { HazhozszallitasFuggosor5_1_1(f, betu).invoke(this) }
                            Box(Modifier.weight(2.2f)) { HazhozszallitasFuggosor5_1_2(f, betu).invoke(this) }
                            Box(Modifier.weight(1f)) { HazhozszallitasFuggosor5_1_3(f, betu).invoke(this) }
                            Box(Modifier.weight(1f)) { HazhozszallitasFuggosor5_1_4(f, betu).invoke(this) }
                            Box(Modifier.weight(1f)) { HazhozszallitasFuggosor5_1_5(f, betu).invoke(this) }
                            Box(Modifier.weight(1f)) { HazhozszallitasFuggosor5_1_6(f, betu).invoke(this) }
                            Box(Modifier.weight(1.5f)) { HazhozszallitasFuggosor5_1_7(f, betu).invoke(this) }
                        }
                    }) { m, c -> HazhozszallitasFuggosor1(this, m[0], c) }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                FeketeGomb(szava("Új rendelés"), width = 140, kiemelt = true) { ujrendeles_Click() }
                // The order, customer, courier and close buttons need a selection. Courier and
                // close also need their permission flags to be nonzero.
                FeketeGomb(szava("Rendelés"), width = 120, enabled = fuggokijelolt != -1L) { rendelesnyit(fuggokijelolt) }
                FeketeGomb(szava("Ügyfél"), width = 120, enabled = fuggokijelolt != -1L) { ugyfelmodosit_Click() }
                FeketeGomb(szava("Futár"), width = 120, enabled = fuggokijelolt != -1L && jogos.hazhoz_futmodos != 0) { futar_Click() }
                FeketeGomb(szava("Lezárás"), width = 120, enabled = fuggokijelolt != -1L && jogos.hazhoz_fizmodos != 0) { lezaras_Click() }
                FeketeGomb(szava("Térkép"), width = 120) { fuggoterkep_Click() }
                Text(szava("Elkészítési idő (perc):"), color = fruitszin.sotetszurke, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Changes to the preparation time go through MennyiidoFilter.
                bevitelimezo("", mennyiido, Modifier.width(80.dp), keyboardType = KeyboardType.Number, mezo_valt = MennyiidoFilter(this@hazhozszallitas))
            }
        }
    }

    /**
     * The same nine weights, sulyok, size the header cells and are passed to LezartListaBuilder
     * for the rows.
     */
    @Composable
    private fun lezartlap() {
        val sulyok = listOf(0.7f, 0.7f, 0.7f, 0.8f, 1f, 2.4f, 1f, 0.8f, 1f)
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(2.5f).fillMaxSize()) {
                Row(Modifier.fillMaxWidth()) {
                    val fej = listOf("Felvétel", "Elküldés", "Zárás", "Idő", "Összeg", "Ügyfél", "Futár", "Futár díj", "Fizetőeszköz")
                    for (i in fej.indices) Text(szava(fej[i]), Modifier.weight(sulyok[i]), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f), content = LezartListaBuilder(this@hazhozszallitas, sulyok))
            }
            Column(Modifier.weight(1f).fillMaxSize().padding(start = 8.dp).verticalScroll(rememberScrollState())) {
                LezartTetelekTartalom(this@hazhozszallitas)()
            }
        }
    }

    /**
     * Fee rows are keyed by futardijid, and a row click goes through nemvillanokatt with that
     * row's handler. The editor on the right saves through futardijmentes_Click.
     */
    @Composable
    private fun futardijlap() {
        Row(Modifier.fillMaxSize(), Arrangement.spacedBy(10.dp)) {
            LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                items(futardijlista.size, key = HazhozszallitasFutardijfelulet1_1_1_InlinedItemsDefault2({ it.futardijid }, futardijlista), contentType = { HazhozszallitasFutardijfelulet1_1_1_InlinedItemsDefault1(futardijlista[it]) }) { i ->
                    val f = futardijlista[i]
                    Row(Modifier.fillMaxWidth().height(40.dp).background(if (f.futardijid == futardijkijelolt) Color(0xFF1059FF) else Color.White)
                        .nemvillanokatt(HazhozszallitasFutardijfelulet1_1_1_1_1(this@hazhozszallitas, f)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(f.iranyitoszam, Modifier.weight(1f))
                        Text(globals.szamformaz(f.futardij) + App.alappenznem, Modifier.weight(1f))
                    }
                }
            }
            Column(Modifier.weight(1f), Arrangement.spacedBy(10.dp)) {
                bevitelimezo(szava("Irányítószám:"), futardijirsz, Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number) { futardijirsz = it }
                bevitelimezo(szava("Futár díj:"), futardijertek, Modifier.fillMaxWidth(), keyboardType = KeyboardType.Decimal) { futardijertek = it }
                FeketeGomb(szava("Mentés"), width = 150) { futardijmentes_Click() }
            }
        }
    }

    @Composable
    private fun cimeklap() {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                // Pressing Enter in the search field and the search button both restart the list
                // at page 1.
                bevitelimezo("", beallcimkereses, Modifier.weight(1f), cimke = szava("Keresés"), onEnterHandler = { beallcimfeltolt(1) }) { beallcimkereses = it }
                FeketeGomb(szava("Keresés"), width = 120) { beallcimfeltolt(1) }
                FeketeGomb(szava("Koordináta"), width = 130, enabled = beallcimkijelolt != -1) { geokod_Click() }
                FeketeGomb(szava("Térkép"), width = 120) { terkep_Click() }
            }
            val allapot = rememberLazyListState()
            // avegen becomes true once the last visible item index reaches the end of the loaded
            // list. LaunchedEffect is keyed on its value, so the check runs each time that value
            // changes.
            val avegen = remember { derivedStateOf { (allapot.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= beallcimlista.size - 1 } }
            LaunchedEffect(avegen.value) { HazhozszallitasBeallcimCheck(this@hazhozszallitas, avegen)() }
            LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(top = 6.dp), state = allapot) {
                items(beallcimlista.size, key = { HazhozszallitasCimekfeluletItemKey({ (it as beallcimtype).cimekid }, beallcimlista)(it) ?: it },
                    contentType = HazhozszallitasCimekfeluletContentType(HazhozszallitasCimekfeluletKey, beallcimlista)) { i ->
                    val c = beallcimlista[i]
                    Row(Modifier.fillMaxWidth().height(40.dp).background(if (i == beallcimkijelolt) Color(0xFF1059FF) else if (i % 2 == 0) Color(0xFFEEEEEE) else Color.White)
                        .nemvillanokatt(HazhozszallitasBeallcimValt(this@hazhozszallitas, i)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        val betu = if (i == beallcimkijelolt) Color.White else Color.Black
                        Text(c.nev, Modifier.weight(1f), color = betu, maxLines = 1)
                        Text(c.cim, Modifier.weight(2f), color = betu, maxLines = 1)
                        Text(if (c.kord1 != null && c.kord2 != null) "${c.kord1}, ${c.kord2}" else "", Modifier.weight(1f), color = betu, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
    }

    /**
     * The left half holds the fields of HazhozszallitasAltalanosfeluletBox and the right half the
     * checkboxes. The product-pairing button appears only when hazhoz_netpincerfelv is nonzero.
     */
    @Composable
    private fun altalanoslap() {
        Row(Modifier.fillMaxSize(), Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f).fillMaxSize()) { with(HazhozszallitasAltalanosfeluletBox(this@hazhozszallitas)) { Content() } }
            Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp), Arrangement.spacedBy(6.dp)) {
                checkbox2(szava("Futár díj irányítószám szerint"), futardijbeall, onValueChange = FutardijbeallSetter(this@hazhozszallitas))
                checkbox2(szava("Wolt API"), woltapi, onValueChange = WoltapiSetter(this@hazhozszallitas))
                checkbox2(szava("Wolt számla nyomtatása"), woltszamla, onValueChange = WoltszamlaSetter(this@hazhozszallitas))
                checkbox2(szava("Wolt elviteles számla nyomtatása"), woltgoszamla, onValueChange = WoltgoszamlaSetter(this@hazhozszallitas))
                checkbox2(szava("Netpincér API"), netpincerapi, onValueChange = NetpincerapiSetter(this@hazhozszallitas))
                checkbox2(szava("Netpincér direkt"), netpincerdirekt, onValueChange = NetpincerdirektSetter(this@hazhozszallitas))
                checkbox2(szava("Foodora számla nyomtatása"), foodoraszamla, onValueChange = FoodoraszamlaSetter(this@hazhozszallitas))
                checkbox2(szava("Foodora elviteles számla nyomtatása"), foodoragoszamla, onValueChange = FoodoragoszamlaSetter(this@hazhozszallitas))
                FeketeGomb(szava("Mentés"), width = 150, onClick = HazhozszallitasAltalanosmentesClick(this@hazhozszallitas))
                if (jogos.hazhoz_netpincerfelv != 0) FeketeGomb(szava("Netpincér termékpárosítás"), width = 250) { netpincerablak.megnyit() }
            }
        }
    }

    /**
     * Couriers on the left are keyed by futarid. The right side shows the per-method rows, the
     * amount due, and a button that is enabled only for a selected courier with a nonzero amount.
     */
    @Composable
    private fun rovancslap() {
        Row(Modifier.fillMaxSize(), Arrangement.spacedBy(10.dp)) {
            LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                @Suppress("UNCHECKED_CAST")
                val l = futarlista as List<Any>
                items(futarlista.size, key = RovancsKulcs({ _, f -> (f as futartype).futarid }, l), contentType = RovancsTipus(l)) { i ->
                    FeketeGomb(futarlista[i].futarnev, height = 45, selected = i == rovancsfutarkijelolt, onClick = RovancsfutarValtKattintas(this@hazhozszallitas, i))
                }
            }
            Column(Modifier.weight(2f).fillMaxSize(), Arrangement.spacedBy(6.dp)) {
                for (s in rovancssorok) tetelsor3(s.first, s.second, s.third)
                txt(szava("Leadandó:") + " " + globals.szamformaz(rovancsleado) + App.alappenznem, true, false, 1)
                FeketeGomb(szava("Rovancs"), width = 150, enabled = rovancsfutarkijelolt != -1 && rovancsleado != 0.0) { rovancs_Click() }
            }
        }
    }
}

// Az általános felület mezőinek változás-kezelői (HazhozszallitasAltalanosfeluletBox)
internal fun HazhozszallitasFutardijValtozas(h: hazhozszallitas): (String) -> Unit = { h.futardijmegnevezes = it }
/**
 * Each factory returns a lambda that writes one Compose state field of the given activity, so the
 * General tab's fields update the screen state directly.
 */
internal fun HazhozszallitasHonlapValtozas(h: hazhozszallitas): (Boolean) -> Unit = { h.honlaprendeles = it }
internal fun HazhozszallitasHazhozhonlapautoValtozas(h: hazhozszallitas): (Boolean) -> Unit = { h.hazhozhonlapauto = it }
internal fun HazhozszallitasHonlapkapcstermekValtozas(h: hazhozszallitas): (Boolean) -> Unit = { h.honlapkapcstermek = it }
internal fun HazhozszallitasBrandapprendelesekValtozas(h: hazhozszallitas): (Boolean) -> Unit = { h.brandapprendelesek = it }

// A függő sor (HazhozszallitasFuggosor1) elhelyezése: a gyermek a bal felső sarokba
internal fun HazhozszallitasFuggosor1Placement(placeable: Placeable): Placeable.PlacementScope.() -> Unit = { placeable.place(0, 0) }
