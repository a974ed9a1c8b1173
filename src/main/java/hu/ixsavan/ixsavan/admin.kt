/*
 * Admin screen for the work day: it opens and closes the day (munkanap) and its shifts (muszak),
 * sets exchange rates, shows the daily closing report, records payouts, edits user rights and
 * lists invoices with copy and cancel (storno). Each tab has a loader that fills snapshot-state
 * lists read by the matching panel composable; heavy queries run on named background threads
 * against a forgalmi data source and post their results back with runOnUiThread. Every write to
 * munkanap rows is followed by App.munkanapfeltolt and then munkanapfrissit, which copy
 * App.aktmunkanap/aktmuszak into observable fields. In those fields, -1 means nothing is open.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Munkanap és műszak nyitása/zárása, napi zárás, kifizetések, jogosultságok, számlák.
 * MainWindow nyitja, ha nincs nyitott munkanap vagy műszak; nyitott műszak mellett az asztaltérkép felső sávja (admin jog).
 */
class admin : FruitForm() {

    /**
     * fajta is the row layout code computed by csoportosit (0–7); sorok are consecutive report
     * rows that share that layout and indent.
     */
    class napizarascsoport(val fajta: Int, val sorok: List<adminlisttype>)
    /**
     * behuz is the indent in dp. index is the position in the user's jogok string, or -1 for the
     * heading row. ertek is the current 0/1 value.
     */
    class jogsor(val behuz: Int, val index: Int, val nev: String, var ertek: Int)
    /**
     * Display strings for one payout; alairas is the decoded signature image, or null when there
     * is none or it cannot be decoded.
     */
    class kifizetessor(
        val tipus: String?, val osszeg: String?, val atvevo: String?, val kifizeto: String?, val rogzito: String?,
        val datum: String?, val jogcim: String?, val megjegyzes: String?, val alairas: ImageBitmap?
    )
    /**
     * stornozott is true when the invoice row has a non-null sstorno_id.
     */
    class szamlasor(val szamlakid: Long, val asztalrendelesid: Long, val asztalnev: String, val datum: String, val osszeg: String, val stornozott: Boolean)

    companion object {
        val sotetszurke = fruitszin.sotetszurke

        /** "yyyy-MM-dd HH:mm:ss", a pontos dátumformát is elfogadja; értelmezhetetlen szövegre null. */
        fun datumparse(s: String): Date? =
            try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s.trim().replace('.', '-')) } catch (ex: Exception) { null }

        /**
         * The output drops the seconds and uses dots; input that does not parse comes back
         * unchanged.
         */
        fun datumformat(s: String): String =
            datumparse(s)?.let { SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(it) } ?: s

        // az egymás utáni, azonos elrendezésű és behúzású sorokat egy csoportba teszi
        fun csoportosit(lista: List<adminlisttype>): List<napizarascsoport> {
            // For example, rows of layout 1,1,6,6 with equal margbal give two groups. A layout-6
            // row with a different margbal would start a third group. An empty input gives an
            // empty list.
            val vissza = ArrayList<napizarascsoport>()
            var sorok = ArrayList<adminlisttype>()
            var aktfajta = -1
            for (a in lista) {
                val fajta = when {
                    a.oszlop1 != null -> 1
                    a.oszlop2a != null -> 2
                    a.oszlop2ab != null -> 3
                    a.oszlop2ac != null -> 4
                    a.oszlop2ad != null -> 5
                    a.oszlop3a != null || a.oszlop3b != null || a.oszlop3c != null -> 6
                    a.oszlop3a2 != null || a.oszlop3b2 != null || a.oszlop3c2 != null -> 7
                    else -> 0
                }
                // Comparing with the group's first row is enough because every row in the group
                // already shares its margbal.
                if (sorok.isNotEmpty() && (fajta != aktfajta || a.margbal != sorok[0].margbal)) {
                    vissza.add(napizarascsoport(aktfajta, sorok))
                    sorok = ArrayList()
                }
                aktfajta = fajta
                sorok.add(a)
            }
            // The last group is emitted after the loop, since no row follows it to trigger the
            // split.
            if (sorok.isNotEmpty()) vissza.add(napizarascsoport(aktfajta, sorok))
            return vissza
        }

        // a munkanap sorainak syncfel-kezelése, ahogy a többi UPDATE teszi
        private const val syncfelvalt = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

        // a jogos objektum jogai, a globals.jogg-beli helyükkel
        private val jognevek = listOf(
            0 to "fizetes", 1 to "elonyugta", 2 to "rendelestorles", 3 to "rendelesstorno", 4 to "szamlamasolat",
            5 to "kedvezmeny", 6 to "szervizdij", 7 to "asztalterkep", 8 to "muszakzar", 9 to "munkanapzar",
            10 to "felhasznalok", 11 to "kifizetes", 12 to "jelentesek", 13 to "menu", 14 to "gombnezet", 15 to "penznem",
            16 to "beallitasok", 17 to "idoszakos", 18 to "szamlaszerk", 19 to "nyomtatas", 20 to "vipbe", 21 to "kedvszerk",
            22 to "kds", 23 to "termekszerk", 24 to "admin", 27 to "athelyezes", 28 to "modositok", 29 to "vipfizet",
            30 to "pultvalt", 31 to "pultszerk", 32 to "modszerk", 33 to "szemelyzet", 34 to "kiszereles", 36 to "szamlastorno",
            37 to "osszesnap", 38 to "idoszak", 39 to "kpfizet", 40 to "offlinenyit", 42 to "extraborravalo",
            43 to "hazhozszallitas", 44 to "vipegytorles", 45 to "zaroltasztalok", 46 to "tarifa", 47 to "zaroltmodos",
            48 to "vipfeltolt", 49 to "ujfelhasznalo", 50 to "felhasznalomodos", 51 to "bontottfizetes", 52 to "gyorsfizetes",
            53 to "altalanos", 54 to "hazhoz_admin", 55 to "hazhoz_beall", 56 to "hazhoz_netpincerfelv", 57 to "hazhoz_fizmodos",
            58 to "hazhoz_futmodos", 59 to "felhasznaltorles", 60 to "woltfelv", 61 to "honlapfelv", 62 to "visszatermek",
            63 to "szamlastornofelutes")
    }

    /**
     * Changed only by adminfomenu_SelectionChange, after the permission check for that menu item
     * passes.
     */
    var adminfomenuindex by mutableIntStateOf(0)
        private set
    /**
     * Snapshots of App.aktmunkanap and App.aktmuszak that the panel observes; munkanapfrissit
     * refreshes both.
     */
    var munkanapid by mutableLongStateOf(App.aktmunkanap)
        private set
    var muszakid by mutableLongStateOf(App.aktmuszak)
        private set
    /**
     * The rows come from arfolyambetolt. arfolyamszoveg holds the editable text per
     * fizetoeszkozid, so typing does not touch the parsed arfolyam until the rate is saved.
     */
    val arfolyamlista = mutableStateListOf<arfolyamtype>()
    val arfolyamszoveg = mutableStateMapOf<Long, String>()

    /**
     * Its selected aktmunkanapid drives both the daily report and the invoice list.
     */
    val naptar = datumvalaszto()
    val csoportok = mutableStateListOf<napizarascsoport>()
    /**
     * True while a report query runs; it also disables the filter button.
     */
    var napizarasfut by mutableStateOf(false)
    /**
     * A non-null value shows that overlay, drawn on top of the panels by felulet.
     */
    var szuroablak by mutableStateOf<napizarasszuro?>(null)
    var visszaablak by mutableStateOf<visszaszamlalosadmin?>(null)

    val kifizlista = mutableStateListOf<kifizetessor>()
    var kifizreszlet by mutableStateOf<kifizetessor?>(null)
    var kifosszeg by mutableStateOf("")
    var kifatvevo by mutableStateOf("")
    var kifjogcim by mutableStateOf("")
    var kifmegjegyzes by mutableStateOf("")

    val userlista = mutableStateListOf<Pair<Long, String>>()
    /**
     * -1 means no user is selected, and userCheck then does nothing.
     */
    var aktuser by mutableLongStateOf(-1L)
    /**
     * Raw jogok string of the selected user; the character at position i is the right listed with
     * index i in jognevek.
     */
    private var aktuserjogok = ""
    val jogoslista = mutableStateListOf<jogsor>()

    val szamlalista = mutableStateListOf<szamlasor>()
    var aktszamla by mutableStateOf<szamlasor?>(null)
    var szamlakep by mutableStateOf<szamlakeptype?>(null)
    var stornofut by mutableStateOf(false)

    // menüpontok: felirat, és hogy a felhasználó jogai engedik-e
    private val menupontok: List<Pair<String, () -> Boolean>> = listOf(
        "Munkanap" to { true },
        "Napi zárás" to { jogos.jelentesek == 1 },
        "Kifizetések" to { jogos.kifizetes == 1 },
        "Felhasználók" to { jogos.felhasznalok == 1 },
        "Számlák" to { jogos.szamlamasolat == 1 || jogos.szamlastorno == 1 })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this instance in App.adminform; onDestroy clears it again.
        App.adminform = this
        globals.aktstack = "admin"
        // Runs before munkanapfrissit, which then copies App.aktmunkanap/aktmuszak into the
        // observable fields.
        App.munkanapfeltolt()
        munkanapfrissit()
        setContent { felulet() }
    }

    override fun onDestroy() {
        // Cleared only if no newer admin instance has replaced this one in the meantime.
        if (App.adminform === this) App.adminform = null
        super.onDestroy()
    }

    private fun munkanapfrissit() {
        munkanapid = App.aktmunkanap
        muszakid = App.aktmuszak
        arfolyambetolt()
    }

    // a nyitott munkanap árfolyamai: a nem alappénznem fizetőeszközök, árfolyamuk (null: nincs megadva)
    private fun arfolyambetolt() { try {
        arfolyamlista.clear()
        if (App.aktmunkanap == -1L) return
        // The LEFT JOIN keeps currencies that have no rate yet for this day, with a null arfolyam.
        // A NULL alappenznem counts as 0, so every currency except the base one is listed.
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT fizetoeszkozid, hosszunev, arfolyam FROM fizetoeszkoz " +
            "LEFT JOIN munkanap_arfolyam ON fizetoeszkoz_id = fizetoeszkozid AND munkanap_id = ? WHERE IFNULL(alappenznem, 0) = 0 ORDER BY fizetoeszkozid",
            App.aktmunkanap).use { c ->
            while (c.moveToNext()) arfolyamlista.add(arfolyamtype().apply {
                fizetoeszkozid = globals.ertekl(c, "fizetoeszkozid")
                hosszunev = App.ekezetconvert(adatbazis.mezo(c, "hosszunev"))
                // A comma decimal is accepted; an empty or unparsable value gives null.
                arfolyam = adatbazis.mezo(c, "arfolyam").replace(',', '.').toDoubleOrNull()
                // Inside apply, fizetoeszkozid is the new row's own field, so the text entry gets
                // the same key the panel reads.
                arfolyamszoveg[fizetoeszkozid] = arfolyam?.let { globals.szamformaz(it) } ?: ""
            })
        }
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * Works only with an open day and the penznem right.
     */
    fun arfolyammentes_Click(a: arfolyamtype) { try {
        if (App.aktmunkanap == -1L || jogos.penznem != 1) return
        // Spaces are removed and a comma becomes a dot, so "1 234,5" saves as 1234.5. Unparsable
        // text returns silently.
        val ertek = arfolyamszoveg[a.fizetoeszkozid]?.replace(" ", "")?.replace(',', '.')?.toDoubleOrNull() ?: return
        val db = adatbazis.kapcsolat()
        // A null arfolyam from the LEFT JOIN means no rate row exists yet, so a new one gets maxid
        // + 1. Otherwise the existing row is updated and its sync flag changed.
        if (a.arfolyam == null)
            adatbazis.ExecuteNonQuery(db, "INSERT INTO munkanap_arfolyam (munkanaparfolyamid, munkanap_id, fizetoeszkoz_id, arfolyam) VALUES (?, ?, ?, ?)",
                globals.maxid("munkanap_arfolyam", db) + 1, App.aktmunkanap, a.fizetoeszkozid, ertek)
        else adatbazis.ExecuteNonQuery(db, "UPDATE munkanap_arfolyam SET $syncfelvalt, arfolyam = ? WHERE munkanap_id = ? AND fizetoeszkoz_id = ?",
            ertek, App.aktmunkanap, a.fizetoeszkozid)
        // The reload gives the saved row a non-null arfolyam, so the next save on it takes the
        // UPDATE branch.
        App.munkanapfeltolt()
        munkanapfrissit()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * A menu item whose permission check fails is ignored. An out-of-range index throws, and the
     * exception is logged by the catch.
     */
    fun adminfomenu_SelectionChange(i: Int) { try {
        if (!menupontok[i].second()) return
        adminfomenuindex = i
        // Each tab except the first reloads its data whenever it is selected.
        when (i) {
            1 -> naptarbetolt()
            2 -> kifizetesbetolt()
            3 -> userbetolt()
            4 -> szamlabetolt()
        }
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    // ---------------- munkanap, műszak ----------------

    private fun ujmunkanapsor(db: android.database.sqlite.SQLiteDatabase, tipus: Int, szulo: Long?): Long {
        // a gép azonosító-tartományának következő munkanap-azonosítója (globals.maxid)
        val id = globals.maxid("munkanap", db) + 1
        adatbazis.ExecuteNonQuery(db, "INSERT INTO munkanap (munkanapid, munkanap_id, status, tipus, user_id, pult_id, gep_id, nyitas_ido) VALUES (?, ?, 0, ?, ?, ?, ?, ?)",
            id, szulo, tipus, globals.userid, App.helyszin, App.gepid, globals.curtime())
        return id
    }

    /**
     * Does nothing while a work day is already open.
     */
    fun munkanapnyitas_Click() { try {
        if (App.aktmunkanap != -1L) return
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            ujmunkanapsor(db, 1, null)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        App.munkanapfeltolt()
        munkanapfrissit()
        // a visszaszámlálós termékek napi darabszámai a munkanap nyitásakor állíthatók be
        if (jogos.visszatermek == 1 && App.beallitasok?.ertek("termekvissza") == "1") visszaszamlalos_Click()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * Needs an open work day and no open shift.
     */
    fun muszaknyitas_Click() { try {
        if (App.aktmunkanap == -1L || App.aktmuszak != -1L) return
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            ujmunkanapsor(db, 2, App.aktmunkanap)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        App.munkanapfeltolt()
        munkanapfrissit()
        // If the countdown-products window is open, the user stays on this screen; otherwise the
        // flow goes straight on to tovabb.
        if (visszaablak == null) tovabb()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * Closes only the current shift row; the work day stays open.
     */
    fun muszakzaras_Click() { try {
        if (App.aktmuszak == -1L) return
        if (jogos.muszakzar != 1) { App.uzenet(this, App.szava("Nincs jogosultsága!"), null); return }
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE munkanap SET $syncfelvalt, status = 1, zaras_ido = ?, zaro_user_id = ? WHERE munkanapid = ?",
            globals.curtime(), globals.userid, App.aktmuszak)
        App.munkanapfeltolt()
        munkanapfrissit()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    // a munkanappal együtt a még nyitott műszakjai is zárulnak
    fun munkanapzaras_Click() { try {
        if (App.aktmunkanap == -1L) return
        if (jogos.munkanapzar != 1) { App.uzenet(this, App.szava("Nincs jogosultsága!"), null); return }
        // pénztárgépnél a hiba miatt gép nélkül lezárt rendelések a zárás előtt kerülnek a gépre (kérdései miatt külön szálon)
        val b = App.beallitasok
        // Only these cash-register types with a non-empty port take the background path. The close
        // itself is posted back to the UI thread after priorcash.maradekkiutes returns.
        if (b != null && b.ertek("penztartipus") in setOf("3", "6", "11") && b.ertek("vonalkodpenztarport") != "")
            Thread({ priorcash.maradekkiutes(); runOnUiThread { munkanaplezar() } }, "admin_maradekkiutes").start()
        else munkanaplezar()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    private fun munkanaplezar() { try {
        val db = adatbazis.kapcsolat()
        val most = globals.curtime()
        db.beginTransaction()
        try {
            // One statement closes the day row and every still-open shift under it. Shifts that
            // were already closed keep their own closing time and closing user.
            adatbazis.ExecuteNonQuery(db, "UPDATE munkanap SET $syncfelvalt, status = 1, zaras_ido = ?, zaro_user_id = ? WHERE status = 0 AND (munkanapid = ? OR munkanap_id = ?)",
                most, globals.userid, App.aktmunkanap, App.aktmunkanap)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        App.munkanapfeltolt()
        munkanapfrissit()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    // ugyanoda lép tovább, ahová a belépés nyitott munkanappal és műszakkal vinne
    fun tovabb() { try {
        // Needs both an open day and an open shift.
        if (App.aktmunkanap == -1L || App.aktmuszak == -1L) return
        // a belépéssel azonos feltétel: online pénztárgépen a 24 óránál régebbi munkanappal nem lehet tovább lépni
        if (globals.onlinepenztargep() && App.beallitasok?.ertek("nemkellmunkanap") == "0" &&
            (adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT CAST((julianday('now', 'localtime') - julianday(nyitas_ido)) * 1440 AS INTEGER) FROM munkanap WHERE munkanapid = ?",
                App.aktmunkanap)?.toIntOrNull() ?: 0) > 1440) {
            App.uzenet(this, App.szava("A munkanap már több mint 24 órája nyitva van! Kérem nyisson új munkanapot!"), null)
            return
        }
        // Without loaded settings the screen simply stays open.
        val b = App.beallitasok ?: return
        // The KDS screen wins when both its setting and the right are set, then the quick
        // terminal, then the kaszinolink choice. The terminal's table id is gepid × -100, for
        // example -300 for gepid 3.
        if (b.ertek("kdsgep") == "1" && jogos.kds == 1) kds.megnyit(this)
        else if (b.ertek("gyorsterminal") == "1") termekfelutes.megnyit(this, -1, App.gepid * (-100), 0, 1, 1, 0)
        else startActivity(Intent(this, if (b.ertek("kaszinolink") != "") kaszinovendeg::class.java else asztalterkep::class.java))
        // Finishing after the next screen starts keeps admin off the back stack.
        finish()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * The close callback clears visszaablak, which removes the overlay drawn by felulet.
     */
    fun visszaszamlalos_Click() {
        if (jogos.visszatermek != 1 || App.aktmunkanap == -1L) return
        val v = visszaszamlalosadmin(this, App.aktmunkanap) { visszaablak = null }
        v.megnyit()
        visszaablak = v
    }

    // ---------------- napi zárás ----------------

    private fun naptarbetolt() {
        Thread({
            val ds = adatforras.megnyitforgalmi()
            try {
                val lista = datumvalaszto.munkanapok(ds).let { l -> if (jogos.osszesnap == 1) l else l.filter { it.munkanapid == App.aktmunkanap } }
                runOnUiThread {
                    naptar.betolt(lista)
                    if (lista.any { it.munkanapid == App.aktmunkanap }) naptar.munkanapfrissit(App.aktmunkanap)
                }
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            finally { ds.close() }
        }, "admin_naptar").start()
    }

    /**
     * The period is a single work-day id, so viptranszuro becomes a one-element IN list, for
     * example "vt_munkanap_id IN (42)".
     */
    fun napizarasparamok(m: munkanaptipus): napizarasparam {
        val p = napizarasparam()
        p.idoszak = m.munkanapid.toString()
        p.vanmunkanap = true
        p.nyitas_ido = m.nyitas_ido
        p.zaras_ido = m.zaras_ido
        p.viptranszuro = "vt_munkanap_id IN (" + p.idoszak + ")"
        return p
    }

    // futás közben kért újratöltés a futás végén indul, mert a temp táblákon egy lekérdezés dolgozhat egyszerre
    private var napizarasujra = false

    /**
     * Both flags are read and written only on the UI thread. A request made during a run sets
     * napizarasujra, and only one rerun follows however many requests arrive. With no selected day
     * the groups are cleared.
     */
    fun napizarasbetolt() {
        if (napizarasfut) { napizarasujra = true; return }
        val m = naptar.getmunkanap() ?: run { csoportok.clear(); return }
        napizarasfut = true
        Thread({
            var lista: List<adminlisttype> = emptyList()
            val ds = adatforras.megnyitforgalmi()
            // When the query fails, the error is logged and lista stays empty, so the panel is
            // cleared rather than left stale.
            try { lista = napizaras.napizarasfeltolt2(ds, napizarasparamok(m)) }
            catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            finally { ds.close() }
            val cs = csoportosit(lista)
            runOnUiThread {
                csoportok.clear()
                csoportok.addAll(cs)
                napizarasfut = false
                // The rerun starts only after the running flag is reset, so it does not just mark
                // itself pending again.
                if (napizarasujra) { napizarasujra = false; napizarasbetolt() }
            }
        }, "admin_napizaras").start()
    }

    fun szuro_Click() {
        // The report reloads only when the filter dialog reports a save.
        szuroablak = napizarasszuro(this) { mentve ->
            szuroablak = null
            if (mentve) napizarasbetolt()
        }
    }

    @Composable
    fun napizarasvonal() {
        Box(Modifier.fillMaxWidth().padding(vertical = 3.dp).height(1.dp).background(Color.Black))
    }

    // ---------------- kifizetések ----------------

    private fun kifizetesbetolt() { try {
        kifizlista.clear()
        kifizreszlet = null
        adatbazis.ExecuteReader(adatbazis.kapcsolat(),
            "SELECT k.osszeg, k.atvevo, k.kifizeto, u.nev AS rogzito, k.datum, k.jogcim, k.megjegyzes, k.alairas FROM kifizetesek k LEFT JOIN user u ON u.userid = k.user_id WHERE k.munkanap_id = ? ORDER BY k.datum DESC",
            App.aktmunkanap).use { c ->
            while (c.moveToNext()) {
                // An empty column means no signature. Bad Base64 throws and is caught, and bytes
                // that are not an image make decodeByteArray return null, so both end as null.
                val alairas = adatbazis.mezo(c, "alairas").takeIf { it != "" }?.let {
                    try { Base64.decode(it, Base64.DEFAULT).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap() } } catch (ex: Exception) { null }
                }
                // The raw stored amount is shown with the base-currency symbol appended.
                kifizlista.add(kifizetessor(App.szava("Kifizetés"), adatbazis.mezo(c, "osszeg") + App.alappenznem,
                    App.ekezetconvert(adatbazis.mezo(c, "atvevo")), App.ekezetconvert(adatbazis.mezo(c, "kifizeto")),
                    App.ekezetconvert(adatbazis.mezo(c, "rogzito")), datumformat(adatbazis.mezo(c, "datum")),
                    App.ekezetconvert(adatbazis.mezo(c, "jogcim")), App.ekezetconvert(adatbazis.mezo(c, "megjegyzes")), alairas))
            }
        }
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * Needs an open day and the payout right.
     */
    fun kifizetesmentes_Click() { try {
        if (App.aktmunkanap == -1L || jogos.kifizetes != 1) return
        // A comma decimal is accepted. Zero, negative or unparsable amounts return silently and
        // keep the typed fields.
        val osszeg = kifosszeg.replace(',', '.').toDoubleOrNull() ?: return
        if (osszeg <= 0.0) return
        val db = adatbazis.kapcsolat()
        db.beginTransaction()
        try {
            adatbazis.ExecuteNonQuery(db, "INSERT INTO kifizetesek (kifizetesid, munkanap_id, muszak_id, pult_id, user_id, gep_id, datum, kifizeto, atvevo, osszeg, jogcim, megjegyzes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                globals.ujkifizetesid(db), App.aktmunkanap, App.aktmuszak, App.helyszin, globals.userid, App.gepid, globals.curtime(),
                App.ekezetconvert_vissza(globals.username), App.ekezetconvert_vissza(kifatvevo), hu.ixsavan.ixsavan.tableload.Math.ToString(osszeg),
                App.ekezetconvert_vissza(kifjogcim), App.ekezetconvert_vissza(kifmegjegyzes))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Reached only after the commit, so a failed insert leaves the form filled for another
        // try.
        kifosszeg = ""; kifatvevo = ""; kifjogcim = ""; kifmegjegyzes = ""
        kifizetesbetolt()
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    // ---------------- felhasználók jogai ----------------

    private fun userbetolt() { try {
        // Clears the selection and the rights list; a user has to be picked again.
        userlista.clear()
        jogoslista.clear()
        aktuser = -1
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT userid, nev FROM user WHERE valid = 1 ORDER BY nev").use { c ->
            while (c.moveToNext()) userlista.add(Pair(globals.ertekl(c, "userid"), App.ekezetconvert(adatbazis.mezo(c, "nev"))))
        }
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    fun uservalaszt(userid: Long) { try {
        aktuser = userid
        // A NULL jogok column becomes an empty string, so every right then shows as 1.
        aktuserjogok = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT jogok FROM user WHERE userid = ?", userid) ?: ""
        jogoslista.clear()
        // The heading row has index -1, which userCheck ignores.
        jogoslista.add(jogsor(0, -1, "Jogosultságok", 0))
        // a be nem állított jog a belépéskor 1-nek számít (MainWindow)
        for ((i, nev) in jognevek) jogoslista.add(jogsor(20, i, nev, aktuserjogok.getOrNull(i)?.let { Character.getNumericValue(it) } ?: 1))
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    fun userCheck(sor: Int) { try {
        // Ignores the heading row, a missing row, no selected user and a user without the
        // felhasznalomodos right.
        val j = jogoslista.getOrNull(sor) ?: return
        if (j.index < 0 || aktuser == -1L || jogos.felhasznalomodos != 1) return
        val jog = StringBuilder(aktuserjogok)
        // Pads with '1' so the rights left unset keep their implicit value. For example, with a
        // 10-character string, toggling index 12 appends "111" and then sets position 12.
        while (jog.length <= j.index) jog.append("1")
        jog.setCharAt(j.index, if (j.ertek == 1) '0' else '1')
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE user SET $syncfelvalt, jogok = ? WHERE userid = ?", jog.toString(), aktuser)
        aktuserjogok = jog.toString()
        // A new jogsor replaces the old one because changing the var field alone would not notify
        // the snapshot list.
        jogoslista[sor] = jogsor(j.behuz, j.index, j.nev, 1 - j.ertek)
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    // ---------------- számlák ----------------

    private fun szamlabetolt() {
        // Uses the day picked in the calendar, or the current work day when none is picked.
        val munkanap = naptar.aktmunkanapid ?: App.aktmunkanap
        Thread({
            val ds = adatforras.megnyitforgalmi()
            try {
                val sorok = ds.query("SELECT rendeles_szamlak.szamlakid AS szamlakid, rendeles_szamlak.sz_asztal_rendeles_id AS sz_asztal_rendeles_id, IFNULL(asztal.nev, '') AS asztalnev, rendeles_szamlak.datum AS datum, " +
                        "rendeles_szamlak.szamla_vegosszeg AS szamla_vegosszeg, rendeles_szamlak.sstorno_id AS sstorno_id FROM rendeles_szamlak LEFT JOIN asztal ON rendeles_szamlak.asztal_id = asztal.asztalid " +
                        "WHERE rendeles_szamlak.munkanap_id = '$munkanap' ORDER BY rendeles_szamlak.szamlakid DESC")
                // Each row is turned into display strings, and stornozott is set when sstorno_id
                // is not null.
                val lista = sorok.map { szamlasor(it.d("szamlakid").toLong(), it.d("sz_asztal_rendeles_id").toLong(), App.ekezetconvert(it.s("asztalnev")),
                    datumformat(it.s("datum")), hu.ixsavan.ixsavan.tableload.Math.ToString(it.d("szamla_vegosszeg")) + App.alappenznem, !it.nul("sstorno_id")) }
                // The selection and preview are reset because the reloaded rows are new objects.
                runOnUiThread { szamlalista.clear(); szamlalista.addAll(lista); aktszamla = null; szamlakep = null }
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            finally { ds.close() }
        }, "admin_szamlak").start()
    }

    fun szamlavalaszt(sz: szamlasor) {
        // The row is selected at once; its preview loads in the background.
        aktszamla = sz
        Thread({
            val ds = adatforras.megnyitforgalmi()
            try {
                val sor = ds.query("SELECT nyomtatkep, afabontas, vegossz, IFNULL(fizetoeszkozok, '') AS fizetoeszkozok FROM rendeles_szamlak WHERE szamlakid = '${sz.szamlakid}'").firstOrNull()
                val kep = szamlakeptype()
                if (sor != null) {
                    // a tárolt sorok mezőit '~' választja el (szamlastornomunka.nyomtatkepneg), a végösszegét '|'
                    for (t in sor.s("nyomtatkep").replace("\r", "").split('\n').map { it.split('~') }) {
                        // Only lines with exactly five fields and a non-empty fourth field become
                        // items, stored as field 1, the converted field 4 and field 3.
                        if (t.size == 5 && t[3] != "") kep.tetelek.add(arrayOf(t[1], App.ekezetconvert(t[4]), t[3]))
                    }
                    for (a in sor.s("afabontas").replace("\r", "").split('\n').map { it.split('~') }) {
                        // The VAT label gets " (x%)" when the rate field is set; for example, a
                        // rate of 27 gives "name (27%)".
                        if (a.size == 5) kep.afak.add(arrayOf(App.ekezetconvert(a[0]) + if (a[1] != "") " (" + a[1] + "%)" else "", a[2], a[3], a[4]))
                    }
                    for (v in sor.s("vegossz").replace("\r", "").split('\n').map { it.split('|') }) {
                        // Each total line is value|label; lines without exactly two parts are
                        // skipped.
                        if (v.size == 2) kep.fizetendok.add(fizetendosor(App.ekezetconvert(v[1]), v[0], 16, true))
                    }
                    kep.fizetoeszkozok = App.ekezetconvert(sor.s("fizetoeszkozok"))
                }
                // The identity check stops a slower load from an earlier click from replacing the
                // preview of the current selection. When no row is found, an empty preview is
                // shown.
                runOnUiThread { if (aktszamla === sz) szamlakep = kep }
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            finally { ds.close() }
        }, "admin_szamlakep").start()
    }

    /**
     * Needs a selected invoice and the copy right; printing runs off the UI thread.
     */
    fun szamlamasolat_Click() {
        val sz = aktszamla ?: return
        if (jogos.szamlamasolat != 1) return
        Thread({
            try { szamlanyomtatass(sz.asztalnev, sz.szamlakid, sz.asztalrendelesid, 1, null) }
            catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        }, "admin_masolat").start()
    }

    // előbb ellenőriz, aztán a jog szerint megkérdezi, felüsse-e újra a tételeket
    fun szamlastorno_Click() {
        val sz = aktszamla ?: return
        // The stornofut flag blocks a second start while a check or storno is running.
        if (jogos.szamlastorno != 1 || stornofut) return
        stornofut = true
        Thread({
            val munka = szamlastornomunka(this, sz.asztalrendelesid, sz.szamlakid)
            // ellenoriz yields null when the storno may proceed. An exception becomes its message
            // (possibly empty), which is non-null and so counts as an error.
            val hiba = try { munka.ellenoriz() } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)); ex.message ?: "" }
            runOnUiThread {
                // Only the error path clears stornofut here; the other paths leave it set until
                // stornovegrehajt finishes.
                if (hiba != null) { stornofut = false; App.uzenet(this, hiba, null) }
                else if (jogos.szamlastornofelutes == 1)
                    // Answer 1 passes 2, and any other answer passes 0, so the storno goes ahead
                    // either way and only the re-entry of items depends on the choice.
                    App.uzenet(this, App.szava("Újra felüti a tételeket?"), msgtipus.IgenNem) { v -> stornovegrehajt(munka, if (v == 1) 2 else 0) }
                else stornovegrehajt(munka, 0)
            }
        }, "admin_storno_ellenoriz").start()
    }

    /**
     * The invoice list reloads after every run, so the cancelled invoice shows as storno.
     */
    fun stornovegrehajt(munka: szamlastornomunka, ujrafelut: Int) {
        stornofut = true
        Thread({
            val uzenet = try { munka.vegrehajt(ujrafelut) } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)); ex.message ?: "" }
            runOnUiThread {
                stornofut = false
                if (!uzenet.isNullOrEmpty()) App.uzenet(this, uzenet, null)
                szamlabetolt()
            }
        }, "admin_storno").start()
    }

    @Composable
    fun szamlaresz(resz: Pair<AnnotatedString, TextAlign>?) {
        // Null or blank parts take no space at all.
        if (resz != null && resz.first.text.isNotBlank())
            Text(resz.first, Modifier.fillMaxWidth().padding(vertical = 5.dp), color = Color.Black, textAlign = resz.second)
    }

    @Composable
    fun szamlavonal() {
        Box(Modifier.fillMaxWidth().padding(vertical = 5.dp).height(1.dp).background(Color.Black))
    }

    @Composable
    fun RowScope.fejlecszoveg(szoveg: String, suly: Float, igazitas: TextAlign) {
        Text(szoveg, Modifier.weight(suly), color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = igazitas)
    }

    @Composable
    fun RowScope.szamlacella(szoveg: String, suly: Float, igazitas: TextAlign) {
        Text(szoveg, Modifier.weight(suly), color = Color.Black, fontSize = 14.sp, textAlign = igazitas)
    }

    // ---------------- felület ----------------

    @Composable
    private fun felulet() {
        // The overlays are drawn after the column, so they sit on top of every panel.
        Box(Modifier.fillMaxSize().background(fruitszin.panelszurke)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    menupontok.forEachIndexed { i, (nev, lathato) ->
                        if (lathato()) FeketeGomb(App.szava(nev), true, 150, 50) { InfoPanelMenuSelect(this@admin, i)() }
                    }
                }
                Box(Modifier.fillMaxWidth().weight(1f).padding(10.dp).background(Color.White)) {
                    when (adminfomenuindex) {
                        0 -> munkanappanel()
                        1 -> napizaraspanel()
                        2 -> kifizetespanel()
                        3 -> userpanel()
                        4 -> szamlapanel()
                    }
                }
            }
            szuroablak?.felulet()
            visszaablak?.felulet()
        }
    }

    @Composable
    private fun munkanappanel() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(App.szava("Munkanap:") + " " + (if (munkanapid == -1L) App.szava("nincs nyitva") else munkanapid.toString()), color = sotetszurke, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(App.szava("Műszak:") + " " + (if (muszakid == -1L) App.szava("nincs nyitva") else muszakid.toString()), color = sotetszurke, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Only one open button shows: the day when none is open, otherwise the shift when none
            // is open.
            if (munkanapid == -1L) FeketeGomb(App.szava("Munkanap nyitás"), true, 250, 50) { munkanapnyitas_Click() }
            else if (muszakid == -1L) FeketeGomb(App.szava("Műszak nyitás"), true, 250, 50) { muszaknyitas_Click() }
            for (a in arfolyamlista) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(a.hosszunev + ":", Modifier.width(150.dp), sotetszurke, 16.sp, fontWeight = FontWeight.Bold)
                // The field edits arfolyamszoveg directly; nothing is stored until Mentés is
                // pressed.
                bevitelimezo("", arfolyamszoveg[a.fizetoeszkozid] ?: "", Modifier.width(150.dp), KeyboardType.Number, jogos.penznem == 1,
                    mezo_valt = { arfolyamszoveg[a.fizetoeszkozid] = it })
                FeketeGomb(App.szava("Mentés"), jogos.penznem == 1, 150, 50) { arfolyammentes_Click(a) }
            }
            if (muszakid != -1L) FeketeGomb(App.szava("Műszak zárás"), jogos.muszakzar == 1, 250, 50) { muszakzaras_Click() }
            if (munkanapid != -1L) FeketeGomb(App.szava("Munkanap zárás"), jogos.munkanapzar == 1, 250, 50) { munkanapzaras_Click() }
            if (munkanapid != -1L && jogos.visszatermek == 1) FeketeGomb(App.szava("Visszaszámlálós termékek"), true, 250, 50) { visszaszamlalos_Click() }
            if (jogos.beallitasok == 1) FeketeGomb(App.szava("Beállítások"), true, 250, 50) { beallitasok.megnyit(this@admin) }
            // Offered only when both a day and a shift are open, the same condition tovabb checks.
            if (munkanapid != -1L && muszakid != -1L) FeketeGomb(App.szava("Tovább"), true, 250, 50) { tovabb() }
            FeketeGomb(App.szava("Kilépés"), true, 250, 50) { finish() }
        }
    }

    @Composable
    private fun napizaraspanel() {
        // Reloads when the panel is shown and whenever the picked day changes.
        LaunchedEffect(naptar.aktmunkanapid) { napizarasbetolt() }
        Row(Modifier.fillMaxSize().padding(10.dp)) {
            Column(Modifier.width(350.dp)) {
                naptar.felulet()
                FeketeGomb(App.szava("Szűrő"), !napizarasfut, 150, 50) { szuro_Click() }
            }
            LazyColumn(Modifier.weight(1f).padding(start = 20.dp)) {
                itemsIndexed(csoportok) { i, _ -> AdminNapizarasdocItemsIndexed(csoportok, this@admin)(this, i) }
            }
        }
    }

    @Composable
    private fun kifizetespanel() {
        Row(Modifier.fillMaxSize().padding(10.dp)) {
            Column(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    itemsIndexed(kifizlista) { _, k ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = KifizetessorfeluletKatt { kifizreszlet = k }).padding(5.dp)) {
                            Text(k.datum ?: "", Modifier.weight(1f), color = Color.Black)
                            Text(k.atvevo ?: "", Modifier.weight(1f), color = Color.Black)
                            Text(k.osszeg ?: "", Modifier.weight(1f), color = Color.Black, textAlign = TextAlign.End)
                        }
                    }
                }
                // The entry form appears only with the payout right and an open day.
                if (jogos.kifizetes == 1 && munkanapid != -1L) {
                    for ((cimke, ertek, valt) in listOf(
                        Triple("Összeg:", kifosszeg, { s: String -> kifosszeg = s }),
                        Triple("Átvevő:", kifatvevo, { s: String -> kifatvevo = s }),
                        Triple("Jogcím:", kifjogcim, { s: String -> kifjogcim = s }),
                        Triple("Megjegyzés:", kifmegjegyzes, { s: String -> kifmegjegyzes = s }))) {
                        Row(Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(App.szava(cimke), Modifier.width(150.dp), sotetszurke, 16.sp, fontWeight = FontWeight.Bold)
                            // Only the amount field uses the number keyboard.
                            bevitelimezo("", ertek, Modifier.weight(1f), if (cimke == "Összeg:") KeyboardType.Number else KeyboardType.Text, true, false, null, TextAlign.Start, mezo_valt = valt)
                        }
                    }
                    FeketeGomb(App.szava("Kifizetés"), true, 150, 50) { kifizetesmentes_Click() }
                }
            }
            Box(Modifier.weight(1f).fillMaxSize()) { KifizetesreszletFeherdoboz(this@admin)(this) }
        }
    }

    @Composable
    private fun userpanel() {
        Row(Modifier.fillMaxSize().padding(10.dp)) {
            LazyColumn(Modifier.width(300.dp)) {
                itemsIndexed(userlista) { _, u -> FruitGrid5sor(u.second, u.first == aktuser) { uservalaszt(u.first) } }
            }
            LazyColumn(Modifier.weight(1f).padding(start = 20.dp), content = UsersLazyColumnContent(this@admin))
        }
    }

    @Composable
    private fun szamlapanel() {
        Row(Modifier.fillMaxSize().padding(10.dp)) {
            Column(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    itemsIndexed(szamlalista) { _, sz ->
                        Row(Modifier.fillMaxWidth().background(if (sz === aktszamla) fruitszin.halvanyszurke else Color.Transparent)
                            .clickable { szamlavalaszt(sz) }.padding(5.dp)) {
                            Text(sz.szamlakid.toString(), Modifier.weight(1f), color = if (sz.stornozott) fruitszin.piros else Color.Black)
                            Text(sz.datum, Modifier.weight(1.5f), color = Color.Black)
                            Text(sz.osszeg, Modifier.weight(1f), color = Color.Black, textAlign = TextAlign.End)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (jogos.szamlamasolat == 1) FeketeGomb(App.szava("Számla másolat"), aktszamla != null, 200, 50) { szamlamasolat_Click() }
                    // Disabled while nothing is selected, when the invoice is already cancelled,
                    // or while a storno runs.
                    if (jogos.szamlastorno == 1) FeketeGomb(App.szava("Számla sztornó"), aktszamla?.stornozott == false && !stornofut, 200, 50) { szamlastorno_Click() }
                }
            }
            // The preview box stays empty until the background load sets szamlakep.
            Box(Modifier.weight(1f).fillMaxSize()) { szamlakep?.let { SzamlaBoxContent(it, this@admin)(this) } }
        }
    }
}

/** A jogosultságlista sorának checkbox-kezelője. */
fun userCheckChange(a: admin, i: Int): (Boolean) -> Unit = { a.userCheck(i) }
