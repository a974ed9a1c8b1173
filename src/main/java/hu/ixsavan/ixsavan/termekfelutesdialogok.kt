/*
 * Manages the dialogs opened from the order screen: guest count and properties when a table opens,
 * guest names, discount and VIP, moving items, extra tip, room charge and voiding the last
 * invoice. Each dialog is a state object that a click handler builds and stores in the screen's
 * termekdialogok holder. dialogfelulet draws every stored dialog, and each one's completion
 * callback clears its field before applying the result. Results go to the in-memory order, and for
 * a saved order also to SQLite in one transaction. New row ids come from counters in
 * forgalommezok, are written back to the szinkron table, and are followed by a background sync
 * thread.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import kotlin.jvm.internal.Ref

// A termékfelvétel párbeszédablakai: vendégszám és tulajdonságok, vendég neve, kedvezmény/személyzet/VIP,
// tételek áthelyezése, extra borravaló, szállodai vendég szobaterhelése, utolsó számla stornója.

private const val syncfelsql = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

/** A rendelés képernyőn épp nyitott párbeszédablakok. */
class termekdialogok {
    /**
     * Each field is null while its dialog is closed; a handler opens a dialog by assigning an
     * object, and its completion callback closes it by setting the field back to null. Because
     * these are Compose states, dialogfelulet recomposes on each change.
     */
    var szekszam: szekszamkeres? by mutableStateOf(null)
    var tulajdonsag: vendegtulajdonsag? by mutableStateOf(null)
    var vendeg: vendegfizet? by mutableStateOf(null)
    var kedvezmenyablak: kedvezmeny? by mutableStateOf(null)
    var athelyezes: athelyezesablak? by mutableStateOf(null)
    var extraborablak: extrabor? by mutableStateOf(null)
    var szobakereso: sabeekereso? by mutableStateOf(null)
    /** A szobaterhelés vendége: a fizetés zárása a számlára írja (roomnumber, roomguest). */
    @Volatile var szobavendeg: sabeekereso.sabeevendeg? = null
}

/**
 * Holds one termekdialogok per screen object. WeakHashMap keys are weak, so an entry can be
 * dropped once its screen is no longer referenced elsewhere.
 */
private val dialogallapotok = java.util.WeakHashMap<termekfelutes, termekdialogok>()

/**
 * Creates the holder on first access and returns the same one afterwards; the synchronized block
 * stops two threads from each creating their own holder for the same screen.
 */
val termekfelutes.dialogok: termekdialogok
    get() = synchronized(dialogallapotok) { dialogallapotok.getOrPut(this) { termekdialogok() } }

/** A nyitott párbeszédablakok a rendelés képernyő fölött. */
@Composable
fun termekfelutes.dialogfelulet() {
    // Only dialogs whose field is non-null are drawn, so opening or closing one is just an
    // assignment to its field.
    val d = dialogok
    d.szekszam?.felulet()
    d.tulajdonsag?.felulet()
    d.vendeg?.felulet()
    // Only the discount dialog receives a close action from here; the other dialogs' objects carry
    // their own completion callbacks from construction.
    d.kedvezmenyablak?.felulet { d.kedvezmenyablak = null }
    d.athelyezes?.felulet()
    d.extraborablak?.felulet()
    d.szobakereso?.felulet()
}

/** A rendelés képernyő gombjai a párbeszédablakokhoz, a felhasználó jogai szerint. */
@Composable
fun termekfelutes.dialoggombok() {
    // Each button appears only when the matching right in jogos equals 1; the enabled flag is
    // computed separately.
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Disabled while a payment is in progress, so the discount cannot change under a running
        // close.
        if (jogos.kedvezmeny == 1) FeketeGomb(szava("Kedvezmény"), !fizetesfolyamatban, 120) { kedvezmeny_Click() }
        // Moving items also needs a saved order, because only rows with a database id can be
        // moved.
        if (jogos.athelyezes == 1) FeketeGomb(szava("Áthelyezés"), !fizetesfolyamatban && asztalrendelesid != -1L, 120) { athelyezes_Click() }
        if (jogos.extraborravalo == 1) FeketeGomb(szava("Extra borravaló"), true, 140) { extrabor_Click() }
        // The void button is shown only when a last closed order id has been kept, and is disabled
        // while a void is already running.
        if (jogos.szamlastornofelutes == 1 && termekfelutes.megmaradtutolsoasztalrendelesid != -1L)
            FeketeGomb(szava("Utolsó számla stornó"), !utolsostornofut, 170) { utolsoszamlastorno_Click() }
    }
}

// ---------------------------------------------------------------------------------------
// Vendégszám és tulajdonságok az asztal nyitásakor

/**
 * Új rendelésnél (asztalrendelesid = -1) a vendégszám/tulajdonság kérő: tulajdonság, ha a tulkeres vagy
 * tulkeresgyors beállítás "1" és az asztal atulkeres mezője 0; vendégszám, ha a szekszam beállítás (székszám
 * kötelező) "1". Ha a kérőnek nincs mit kérdeznie, a kesz azonnal lefut.
 */
fun termekfelutes.szekszamkeres_megnyit() {
    // Errors are reported through globals.hiba and the screen stays open.
    try {
        // Runs only for a new order; reopening an existing order asks nothing.
        if (asztalrendelesid != -1L) return
        val b = App.beallitasok ?: return
        // The value is parsed as a double and then truncated, so text such as "1.0" still counts;
        // a missing table or NULL value gives 0, which allows the property question.
        val atulkeres = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT IFNULL(atulkeres, 0) FROM asztal WHERE asztalid = ?", asztal_id)?.toDoubleOrNull()?.toInt() ?: 0
        val tulkeres = (b.ertek("tulkeres") == "1" || b.ertek("tulkeresgyors") == "1") && atulkeres == 0
        // With neither the property nor the guest count question required, no dialog is built at
        // all.
        if (!tulkeres && b.ertek("szekszam") != "1") return
        val kesz: (szekszamkeres) -> Unit = { s -> szekszamkeres_vege(s) }
        // The second argument picks the starting mode: 0 when properties are asked, 1 when only
        // the guest count is.
        val s = szekszamkeres(szekszam, if (tulkeres) 0 else 1, asztal_id, kesz)
        // A searcher that finished during construction is handled at once through the lambda built
        // from kesz, without being shown.
        if (s.siker == 1) SzekszamkeresMegnyitLambda(kesz, s).invoke() else dialogok.szekszam = s
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/**
 * Completion callback of the guest count dialog.
 */
private fun termekfelutes.szekszamkeres_vege(s: szekszamkeres) {
    // Clearing the field before anything else removes the dialog, even if a later step throws.
    dialogok.szekszam = null
    s.leall()
    // Mégsem: az asztal nem nyílik meg
    if (s.siker != 1) {
        // On cancel the screen closes unless gyors is 1.
        if (gyors != 1) bezar()
        return
    }
    // The guest count is applied before the properties are copied over; the properties stay in
    // memory until the order is saved.
    vendegszambeallit(s.szekszam)
    vtulajdonsagok.clear()
    vtulajdonsagok.addAll(s.vtulajdonsagok)
}

/** Vendégoszlopok a vendégszámhoz (0 = közös); a tételt tartó oszlop megmarad. */
fun termekfelutes.vendegszambeallit(uj: Int) {
    // The count is stored even in mode alapbontas 3, where the grid keeps its single column.
    szekszam = uj
    if (alapbontas == 3) return
    // Column 0 is the shared one, so uj guests need uj + 1 columns. Trailing columns are removed
    // only while they are empty. Example: 4 columns, uj = 1, and column 3 holds an item, so
    // nothing is removed and size stays 4.
    while (termekgrid.size > uj + 1 && termekgrid.last().termekek.isEmpty()) termekgrid.removeAt(termekgrid.size - 1)
    // New columns get vendeg_idx equal to their position. Example: size 2 and uj = 3 adds columns
    // 2 and 3.
    while (termekgrid.size < uj + 1) termekgrid.add(termekgridtype().also { it.vendeg_idx = termekgrid.size })
    // Selects the first guest when guest columns exist, otherwise the shared column, and clears
    // the row selection.
    aktkek.vendeg = if (termekgrid.size > 1) 1 else 0
    aktkek.sor = -1
    mindentujraszamol()
}

// ---------------------------------------------------------------------------------------
// Egy vendég (vagy 0 = minden vendég) neve, tulajdonságai, "Vendég fizet"

/** Vendég fül: más fülre váltás, a kijelölt fül újbóli érintése a vendég ablakát nyitja. */
fun termekfelutes.vendeg_Click(i: Int) {
    // The first tap on a tab only selects it; only a tap on the tab that is already selected falls
    // through to the dialogs. In mode alapbontas 3 it always just selects.
    if (aktkek.vendeg != i || alapbontas == 3) {
        aktkek.vendeg = i
        aktkek.sor = -1
        return
    }
    try {
        // When property groups exist, the property dialog is used even for tab 0. Otherwise only a
        // real guest (i > 0) gets the name dialog, and tab 0 opens nothing.
        val tulajdonsagok = tulajdonsagcsoportokbetolt()
        val nev0 = vendegnev(i)
        if (tulajdonsagok.isNotEmpty()) {
            val v = vendegtulajdonsag(this, tulajdonsagok, i, nev0) { v -> vendegtulajdonsag_vege(v) }
            // még nem mentett rendelésnél a nyitáskor választott tulajdonságok látszanak
            for (cs in v.vtulajdonsagok) vtulajdonsagok.firstOrNull { it.vendeg_id == cs.vendeg_id && it.tulajdonsagcsoportid == cs.tulajdonsagcsoportid }?.let { m ->
                for (t in cs.tulajdonsaglista) t.csekk = m.tulajdonsaglista.any { it.tulajdonsagid == t.tulajdonsagid && it.csekk }
            }
            dialogok.tulajdonsag = v
        } else if (i > 0) dialogok.vendeg = vendegfizet(this, i, nev0) { v -> vendegfizet_vege(v) }
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/**
 * siker 0 means cancel. Any other value saves the properties, and 2 also starts payment for that
 * guest.
 */
private fun termekfelutes.vendegtulajdonsag_vege(v: vendegtulajdonsag) {
    dialogok.tulajdonsag = null
    if (v.siker == 0) return
    tulajdonsagment(v.vtulajdonsagok)
    // A name belongs to one guest, so it is saved only when a specific guest (above 0) was edited.
    if (v.aktivvendeg > 0) vendegnevment(v.aktivvendeg, v.vendegnev)
    if (v.siker == 2) FizetClickLambda(this, v.aktivvendeg).invoke()
}

// vendegfizet: 0 = Ok, 1 = Mégsem, 2 = vendég fizet
private fun termekfelutes.vendegfizet_vege(v: vendegfizet) {
    // Besides OK and guest pays, every other result value also saves the name.
    dialogok.vendeg = null
    if (v.siker == 1) return
    vendegnevment(v.aktivvendeg, v.vendegnev)
    if (v.siker == 2) FizetClickLambda(this, v.aktivvendeg).invoke()
}

/**
 * Returns an empty string for an unsaved order, or when no name row exists for that seat.
 */
fun termekfelutes.vendegnev(vendeg: Int): String {
    if (asztalrendelesid == -1L) return ""
    return App.ekezetconvert(adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT nev FROM asztal_rendeles_nevek WHERE asztal_rendeles_id = ? AND szek_id = ?", asztalrendelesid, vendeg) ?: "")
}

/** A vendég neve (asztal_rendeles_nevek); még nem mentett rendelésnél előbb a rendelés mentése. */
private fun termekfelutes.vendegnevment(vendeg: Int, nev: String) {
    // An unsaved order is saved first so the name row has an asztal_rendeles_id; if saving fails,
    // nothing is written.
    if (asztalrendelesid == -1L && !mentes(false)) return
    // An unchanged name writes nothing, which avoids a needless sync.
    if (asztalrendelesid == -1L || nev == vendegnev(vendeg)) return
    val fm = globals.forgalommezok ?: return
    val DB = adatbazis.kapcsolat()
    // Works on a local copy of the counter; the shared value is updated only after the commit, so
    // a rolled-back insert does not use up an id.
    var utolso = fm.asztal_rendeles_nevek
    DB.beginTransaction()
    try {
        val id = adatbazis.ExecuteScalar(DB, "SELECT asztrendnevid FROM asztal_rendeles_nevek WHERE asztal_rendeles_id = ? AND szek_id = ?", asztalrendelesid, vendeg)
        // An existing row is updated in place. The syncfel CASE keeps 2, 4 and NULL, turns 1 into
        // 2 and 3 into 4, and gives NULL for any other value.
        if (id != null) adatbazis.ExecuteNonQuery(DB, "UPDATE asztal_rendeles_nevek SET $syncfelsql, nev = ? WHERE asztrendnevid = ?", App.ekezetconvert_vissza(nev), id)
        else {
            // A new row gets the next id from the counter, and the szinkron table is updated in
            // the same transaction so the stored counter always matches the inserted rows.
            utolso++
            adatbazis.ExecuteNonQuery(DB, "INSERT INTO asztal_rendeles_nevek (asztrendnevid, asztal_rendeles_id, szek_id, nev) VALUES (?, ?, ?, ?)", utolso, asztalrendelesid, vendeg, App.ekezetconvert_vissza(nev))
            DB.execSQL("UPDATE szinkron SET asztal_rendeles_nevek = ?", arrayOf<Any>(utolso))
        }
        DB.setTransactionSuccessful()
    } finally {
        DB.endTransaction()
    }
    fm.asztal_rendeles_nevek = utolso
    // The sync runs on a new thread so the UI thread does not wait for it.
    Thread { App.szinkronszerv?.szinkronazonnal() }.start()
}

/**
 * A választott tulajdonságok: mentett rendelésnél az érintett vendégek érvényes sorai helyett újak a
 * tulajdonsag_vendeg-ben, új rendelésnél a rendelés mentéséig a vtulajdonsagok-ban.
 */
private fun termekfelutes.tulajdonsagment(csoportok: List<tulajdonsagcsoporttype>) {
    // Only guests that appear in the given groups are touched; other guests keep their properties.
    val vendegek = csoportok.map { it.vendeg_id }.distinct()
    if (asztalrendelesid == -1L) {
        // For an unsaved order, each affected guest's list is replaced whole in memory.
        vtulajdonsagok.removeAll { it.vendeg_id in vendegek }
        vtulajdonsagok.addAll(csoportok)
        return
    }
    val fm = globals.forgalommezok ?: return
    var utolso = fm.tulajdonsag_vendeg
    val DB = adatbazis.kapcsolat()
    DB.beginTransaction()
    try {
        // Old rows are switched to valid = 0 rather than deleted, so earlier choices stay in the
        // table.
        for (v in vendegek) adatbazis.ExecuteNonQuery(DB, "UPDATE tulajdonsag_vendeg SET $syncfelsql, valid = 0 WHERE asztalrendeles_id = ? AND vendeg_id = ? AND valid = 1", asztalrendelesid, v)
        // Only checked properties are inserted. Example: one guest with 3 checked entries across
        // its groups gives 3 inserts and a counter 3 higher.
        for (cs in csoportok) for (t in cs.tulajdonsaglista) if (t.csekk) {
            utolso++
            adatbazis.ExecuteNonQuery(DB, "INSERT INTO tulajdonsag_vendeg (tulajdonsagvendegid, vendeg_id, tulajdonsag_id, asztalrendeles_id, valid) VALUES (?, ?, ?, ?, 1)", utolso, cs.vendeg_id, t.tulajdonsagid, asztalrendelesid)
        }
        // The counter is written back even when no row was inserted, which then stores the same
        // value.
        DB.execSQL("UPDATE szinkron SET tulajdonsag_vendeg = ?", arrayOf<Any>(utolso))
        DB.setTransactionSuccessful()
    } finally {
        DB.endTransaction()
    }
    fm.tulajdonsag_vendeg = utolso
    Thread { App.szinkronszerv?.szinkronazonnal() }.start()
}

// ---------------------------------------------------------------------------------------
// Kedvezmény, személyzet, VIP, szervízdíj

fun termekfelutes.kedvezmeny_Click() {
    try {
        // The dialog starts from the order's current discount, VIP, VIP type and service charge.
        // It is shown only when betolt returns true.
        val k = kedvezmeny(this, 0) { k -> kedvezmeny_vege(k) }
        k.aktkedvezmeny = aktkedvezmeny
        k.aktvip_id = vip_id
        k.viptipus = viptipus
        k.aktszerviz = aktszerviz
        if (k.betolt()) dialogok.kedvezmenyablak = k
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/**
 * A választás a rendelésre: kedvezmény (ha nincs választva, a személyzet/VIP ügyfél saját kedvezménye), ügyfél,
 * szervízdíj; az árak újraszámolása, mentett rendelésnél az asztal_rendeles sora és a napló.
 */
fun termekfelutes.kedvezmeny_vege(k: kedvezmeny) {
    // Completion callback of the discount dialog; the dialog is closed first.
    dialogok.kedvezmenyablak = null
    try {
        val DB = adatbazis.kapcsolat()
        var kedv = k.aktkedvezmeny
        // Without a chosen discount, a chosen VIP customer's own discount from vip_ugyfel is used.
        // A missing row or NULL value leaves -1, meaning no discount.
        if (kedv == -1L && k.aktvip_id != -1L)
            kedv = adatbazis.ExecuteScalar(DB, "SELECT kedvezmeny FROM vip_ugyfel WHERE ugyfelid = ?", k.aktvip_id)?.toDoubleOrNull()?.toLong() ?: -1L
        val naplo = ArrayList<Pair<String, String>>()
        // A log entry is added only for values that changed. Example: discount 5 changed to -1
        // logs kedvezmenytorles with "-1", and an unchanged VIP and service charge add nothing.
        if (kedv != aktkedvezmeny) naplo.add(Pair(if (kedv == -1L) "kedvezmenytorles" else logtipusok.kedvezmeny, kedv.toString()))
        if (k.aktvip_id != vip_id) naplo.add(Pair(logtipusok.VIP, k.aktvip_id.toString()))
        if (k.aktszerviz != aktszerviz) naplo.add(Pair(logtipusok.szerviz, Math.ToString(k.aktszerviz)))
        aktkedvezmeny = kedv
        vip_id = k.aktvip_id
        viptipus = k.viptipus
        aktszerviz = k.aktszerviz
        // Every row's price is recalculated from its full price before the save check, so unsaved
        // orders show the new discount too.
        for (t in osszessor()) t.termekar = kedvezmenycheck(t.teljesar, t.termekid, t.szulo, t.kedvezmeny_szaz, t.kapkedvez, t as? termekgridtyp)
        mindentujraszamol()
        // Unsaved orders, or changes that leave everything as it was, write nothing to the
        // database.
        if (asztalrendelesid == -1L || naplo.isEmpty()) return
        DB.beginTransaction()
        try {
            // -1 is stored as NULL for both the discount and the VIP. The order update and its log
            // rows share one transaction.
            adatbazis.ExecuteNonQuery(DB, "UPDATE asztal_rendeles SET $syncfelsql, kedvezmeny_id = ?, vip_id = ?, szervizdij = ? WHERE asztalrendelesid = ?",
                if (kedv == -1L) null else kedv, if (vip_id == -1L) null else vip_id, aktszerviz, asztalrendelesid)
            for ((tipus, ertek) in naplo) {
                val log = fruitlogtype()
                log.asztal_rendeles_id = asztalrendelesid
                log.hivatkozas_id = asztalrendelesid
                log.asztal_id = asztal_id
                log.tipus = tipus
                log.field1 = ertek
                App.fruigloginsert(log, DB)
            }
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

// ---------------------------------------------------------------------------------------
// Áthelyezés: a kijelölt mentett tételek másik asztalra (annak nyitott vagy új rendelésére) vagy másik vendéghez

fun termekfelutes.athelyezes_Click() {
    // Moving needs database ids for the rows, so the order is saved first; the dialog stays closed
    // if saving fails or leaves the order unsaved.
    if (!mentes(false) || asztalrendelesid == -1L) return
    dialogok.athelyezes = athelyezesablak(this).also { it.betolt() }
}

/**
 * State of the move dialog: the saved rows with their selection, the tables grouped by floor, the
 * target table and the target guest. celasztal -1 means no table has been chosen yet.
 */
class athelyezesablak(private val f: termekfelutes) {
    val tetelek = mutableStateListOf<athelyezsortype>()
    val kijeloltek = mutableStateListOf<Long>()
    val asztalok = mutableStateListOf<athelyezasztaltype>()
    val emeletek = mutableStateListOf<Int>()
    var emelet by mutableStateOf(1)
    var celasztal by mutableStateOf(-1L)
    val vendegek = mutableStateListOf<athelyezsortype>()
    var celvendeg by mutableStateOf(0)

    /**
     * Called once right after construction; it appends to the lists without clearing them.
     */
    fun betolt() {
        try {
            // Rows without a database id (rendelesid 0 or less) cannot be moved and are not
            // listed. The label is the quantity, "x " and the product name.
            for (t in f.osszessor()) if (t.rendelesid > 0) tetelek.add(athelyezsortype(t.rendelesid, Math.ToString(t.termekdarab) + "x " + t.termeknev))
            // The row selected on the order screen starts out selected, if it is saved.
            f.aktsor()?.let { if (it.rendelesid > 0) kijeloltek.add(it.rendelesid) }
            // Missing coordinates fall back to 0, size to 70, shape and floor to 1. nyitott counts
            // the table's orders with status NULL or 1.
            val sql = "SELECT asztalid, IFNULL(nev, '') AS nev, IFNULL(posx, 0) AS posx, IFNULL(posy, 0) AS posy, IFNULL(meretx, 70) AS meretx, IFNULL(meretz, 70) AS meretz, IFNULL(alakzat, 1) AS alakzat, IFNULL(emelet, 1) AS emelet, " +
                    " (SELECT COUNT(*) FROM asztal_rendeles WHERE asztal_id = asztalid AND (status IS NULL OR status = 1)) AS nyitott FROM asztal WHERE valid = 1 ORDER BY emelet, nev"
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use { c ->
                while (c.moveToNext()) asztalok.add(athelyezasztaltype().apply {
                    asztal_id = globals.ertekl(c, "asztalid")
                    nev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    x = adatbazis.mezo(c, "posx").toDouble()
                    y = adatbazis.mezo(c, "posy").toDouble()
                    w = adatbazis.mezo(c, "meretx").toDouble()
                    h = adatbazis.mezo(c, "meretz").toDouble()
                    tipus = globals.ertekl(c, "alakzat").toInt()
                    emelet = globals.ertekl(c, "emelet").toInt()
                    nyitva = globals.ertekl(c, "nyitott") > 0
                })
            }
            // Floors appear in the order of the query, which is sorted by floor.
            emeletek.addAll(asztalok.map { it.emelet }.distinct())
            // Opens on the current table's floor, otherwise on the first floor found, otherwise on
            // 1.
            emelet = asztalok.firstOrNull { it.asztal_id == f.asztal_id }?.emelet ?: emeletek.firstOrNull() ?: 1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun tetel_Click(id: Long) {
        // Toggles the row: a second tap removes it from the selection.
        if (kijeloltek.contains(id)) kijeloltek.remove(id) else kijeloltek.add(id)
    }

    /** Célasztal: vendégei a nyitott rendelés (vagy az asztal) székszáma szerint; saját asztalnál a vendégoszlopok. */
    fun asztal_Click(a: athelyezasztaltype) {
        // Choosing a table resets the target guest to the shared column and rebuilds the guest
        // buttons.
        celasztal = a.asztal_id
        celvendeg = 0
        vendegek.clear()
        val DB = adatbazis.kapcsolat()
        // For the current table, the guest count is its own column count minus the shared one, or
        // 0 in mode 3. For other tables it is the guest count of their open order, sorted by id,
        // then the table's szek, then 0.
        val szek = if (a.asztal_id == f.asztal_id) (if (f.alapbontas == 3) 0 else f.termekgrid.size - 1)
        else adatbazis.ExecuteScalar(DB, "SELECT IFNULL(szekszam, 0) FROM asztal_rendeles WHERE asztal_id = ? AND (status IS NULL OR status = 1) ORDER BY asztalrendelesid", a.asztal_id)?.toDoubleOrNull()?.toInt()
            ?: adatbazis.ExecuteScalar(DB, "SELECT IFNULL(szek, 0) FROM asztal WHERE asztalid = ?", a.asztal_id)?.toDoubleOrNull()?.toInt() ?: 0
        // Slot 0 is always offered. Example: szek 3 gives the buttons shared, 1, 2 and 3.
        vendegek.add(athelyezsortype(0, App.szava("Közös")))
        for (i in 1..szek) vendegek.add(athelyezsortype(i.toLong(), "$i. " + App.szava("Vendég")))
    }

    fun ok_Click() {
        try {
            // Only rows that are still on the screen and selected are moved; an empty selection or
            // no target table does nothing.
            val sorok = f.osszessor().filter { it.rendelesid in kijeloltek }
            if (sorok.isEmpty() || celasztal == -1L) return
            if (celasztal == f.asztal_id) {
                vendegvaltas(sorok)
                return
            }
            athelyez(sorok)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Saját asztalon belül: a sorok a célvendég oszlopába kerülnek, szek_id a mentéskor
    private fun vendegvaltas(sorok: List<termekgridtyp_alap>) {
        // In mode 3 there are no guest columns, so no row moves, but the order is still saved and
        // recalculated.
        if (f.alapbontas != 3) for (t in sorok) {
            val tt = t as? termekgridtyp ?: continue
            // Rows already in the target guest's column are skipped.
            if (tt.vendeg == celvendeg) continue
            f.termekgrid.firstOrNull { it.termekek.contains(t) }?.termekek?.remove(t)
            tt.vendeg = celvendeg
            tt.syncfel = 2
            // coerceIn keeps the index inside the grid. Example: 3 columns and target guest 5 puts
            // the row in column 2.
            f.termekgrid[celvendeg.coerceIn(0, f.termekgrid.size - 1)].termekek.add(t)
        }
        f.aktkek.sor = -1
        // Saving writes the new guest assignment; the screen is recalculated and the dialog closed
        // afterwards.
        f.mentes(false)
        f.mindentujraszamol()
        f.dialogok.athelyezes = null
    }

    /** A sorok (és módosítóik) a célasztal nyitott rendelésére, ha nincs, új rendelésre; napló mindkét rendelésen. */
    private fun athelyez(sorok: List<termekgridtyp_alap>) {
        val fm = globals.forgalommezok ?: return
        val DB = adatbazis.kapcsolat()
        val forras = f.asztalrendelesid
        // The target table's open order, sorted by id, or -1 when it has none.
        var celid = adatbazis.ExecuteScalar(DB, "SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = ? AND (status IS NULL OR status = 1) ORDER BY asztalrendelesid", celasztal)?.toDoubleOrNull()?.toLong() ?: -1L
        var ujrendeles = -1L
        var kiurult = false
        // One timestamp is used for the opening of a new order and for closing an emptied one.
        val most = globals.curtime()
        DB.beginTransaction()
        try {
            if (celid == -1L) {
                // A new order takes the next id after the counter. The shared counter changes only
                // after the commit.
                celid = fm.asztal_rendeles + 1
                ujrendeles = celid
                val szek = adatbazis.ExecuteScalar(DB, "SELECT IFNULL(szek, 0) FROM asztal WHERE asztalid = ?", celasztal)?.toDoubleOrNull()?.toInt() ?: 0
                adatbazis.ExecuteNonQuery(DB, "INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id, rendeles_user_id, szekszam, kezdoido, helyszin_id, aktiv_kor) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    celid, App.aktmunkanap, celasztal, App.gepid, globals.userid, maxOf(szek, celvendeg), most, App.helyszin, f.aktiv_kor)
                DB.execSQL("UPDATE szinkron SET asztal_rendeles = ?", arrayOf<Any>(celid))
                naplo(DB, logtipusok.nyitas, celid, celid, celasztal, "", "")
            }
            for (t in sorok) {
                // Each row and its modifiers are repointed to the target order; the row also takes
                // the target guest as szek_id.
                adatbazis.ExecuteNonQuery(DB, "UPDATE rendeles SET $syncfelsql, asztal_rendeles_id = ?, szek_id = ? WHERE rendelesid = ?", celid, celvendeg, t.rendelesid)
                adatbazis.ExecuteNonQuery(DB, "UPDATE rendeles_modositok SET $syncfelsql, asztal_rendeles_id = ? WHERE rendeles_id = ?", celid, t.rendelesid)
            }
            val idk = sorok.joinToString(",", transform = AthelyezokClickNyomtatandoLambda2)
            // Both orders get a log entry with the same id list, each pointing to the other order
            // and the other table.
            naplo(DB, "athely1", forras, celid, f.asztal_id, idk, celasztal.toString())
            naplo(DB, "athely2", celid, forras, celasztal, idk, f.asztal_id.toString())
            // a kiürült rendelés lezárul, az asztal felszabadul
            kiurult = (adatbazis.ExecuteScalar(DB, "SELECT COUNT(*) FROM rendeles WHERE asztal_rendeles_id = ? AND storno_id IS NULL", forras)?.toDoubleOrNull() ?: 0.0) == 0.0
            // An emptied source order is closed with status 2, a total of 0 and an end time, all
            // in the same transaction as the move.
            if (kiurult) adatbazis.ExecuteNonQuery(DB, "UPDATE asztal_rendeles SET $syncfelsql, status = 2, zaras_osszeg = 0, vegeido = ? WHERE asztalrendelesid = ?", most, forras)
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
        }
        // If the transaction throws, this line is not reached, so the counter and screen keep
        // their old state and the error reaches ok_Click.
        if (ujrendeles != -1L) fm.asztal_rendeles = ujrendeles
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
        f.dialogok.athelyezes = null
        // An emptied order closes the screen; otherwise the screen reloads its rows from the
        // database.
        if (kiurult) f.bezar() else f.asztalfeltolt()
    }

    /**
     * Writes one log row inside the caller's transaction.
     */
    private fun naplo(DB: android.database.sqlite.SQLiteDatabase, tipus: String, rendeles: Long, hivatkozas: Long, asztal: Long, field1: String, field2: String) {
        val log = fruitlogtype()
        log.asztal_rendeles_id = rendeles
        log.hivatkozas_id = hivatkozas
        log.asztal_id = asztal
        log.tipus = tipus
        log.field1 = field1
        log.field2 = field2
        App.fruigloginsert(log, DB)
    }

    @Composable
    fun felulet() {
        // The left column lists the rows, the right side shows the floor tabs, the floor plan and
        // the guest buttons, and the bottom row holds the confirm and cancel buttons.
        felugro(980, 640) {
            Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    LazyColumn(Modifier.width(300.dp).fillMaxSize().FruitHatter(2).padding(5.dp)) {
                        items(tetelek.size) { i ->
                            val t = tetelek[i]
                            Box(Modifier.padding(vertical = 2.dp)) { FeketeGomb(t.nev, true, 280, 45, kijeloltek.contains(t.id)) { tetel_Click(t.id) } }
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (emeletek.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Floor names come from the comma-separated emeletnevek setting, taken
                            // by position e - 1. Example: "A,B" gives B for floor 2 and "3" for
                            // floor 3.
                            for (e in emeletek) FeketeGomb(App.beallitasok?.ertek("emeletnevek")?.split(',')?.getOrNull(e - 1) ?: e.toString(), true, 100, 40, emelet == e) { emelet = e }
                        }
                        // az emelet asztalai fél méretben, a nyitottak pirosak
                        Box(Modifier.fillMaxWidth().weight(1f).FruitHatter(2)) {
                            for (a in asztalok) if (a.emelet == emelet) {
                                // The chosen target table takes its own colour ahead of the
                                // open-table colour.
                                val szin = if (a.asztal_id == celasztal) Color(0xFF1059FF) else if (a.nyitva) Color(0xFFE04040) else Color(0xFF4C8CD8)
                                // Stored positions and sizes are halved into dp, so the floor
                                // layout appears at half scale.
                                Box(Modifier.offset((a.x / 2).dp, (a.y / 2).dp).size((a.w / 2).dp, (a.h / 2).dp).background(szin).border(1.dp, Color.Black).nemvillanokatt { asztal_Click(a) },
                                    contentAlignment = Alignment.Center) {
                                    Text(a.nev, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
                                }
                            }
                        }
                        LazyRow(Modifier.fillMaxWidth().height(50.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The guest id is stored as a Long and the target guest as an Int, so
                            // they are compared as Long and converted back when tapped.
                            items(vendegek.size) { i -> val v = vendegek[i]; FeketeGomb(v.nev, true, 110, 45, celvendeg.toLong() == v.id) { celvendeg = v.id.toInt() } }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally)) {
                    // Enabled only with at least one selected row and a chosen table, the same
                    // conditions ok_Click checks.
                    FeketeGomb(App.szava("Áthelyezés"), kijeloltek.isNotEmpty() && celasztal != -1L, 150, 45, kiemelt = true) { ok_Click() }
                    FeketeGomb(App.szava("Mégsem"), true, 150, 45) { f.dialogok.athelyezes = null }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------
// Extra borravaló

fun termekfelutes.extrabor_Click() {
    // The right is checked again here, so this works even when called from somewhere other than
    // the button.
    if (jogos.extraborravalo != 1) return
    dialogok.extraborablak = extrabor(this) { dialogok.extraborablak = null }
}

// ---------------------------------------------------------------------------------------
// Utolsó számla stornója

/** Az utoljára fizetett rendelés számlája tételeivel; Igen után a stornó (utolsoszamlastorno_vegrehajt). */
fun termekfelutes.utolsoszamlastorno_Click() {
    // Kept in the termekfelutes companion, so it is not tied to one screen object.
    val id = termekfelutes.megmaradtutolsoasztalrendelesid
    if (id == -1L || utolsostornofut) return
    try {
        val DB = adatbazis.kapcsolat()
        val szamlakid = Ref.LongRef()
        // The newest invoice linked to that order. When there is none, the Elvis return leaves the
        // function without setting utolsostornofut.
        szamlakid.element = adatbazis.ExecuteScalar(DB, "SELECT MAX(x_rendeles_szamlak_id) FROM asztal_rendeles_szamlak WHERE x_asztal_rendeles_id = ?", id)?.toDoubleOrNull()?.toLong() ?: return
        val tetelek = ArrayList<Triple<String, String, String>>()
        // The items still on the order that have not been voided. The paid price is used, or the
        // list price when it is NULL.
        adatbazis.ExecuteReader(DB, "SELECT termek_db, termek_nev, IFNULL(fizetett_ar, termek_ar) AS ar FROM rendeles WHERE asztal_rendeles_id = ? AND storno_id IS NULL ORDER BY rendelesid", id).use { c ->
            while (c.moveToNext()) {
                val db = adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 0.0
                val ar = adatbazis.mezo(c, "ar").toDoubleOrNull() ?: 0.0
                // The line total is quantity times price, rounded to the base currency's
                // precision. Example: 2 × 450 gives 900 followed by the currency sign.
                tetelek.add(Triple(Math.ToString(db) + "x", App.ekezetconvert(adatbazis.mezo(c, "termek_nev")), globals.szamformaz(Math.Round(db * ar, App.alappenzkerek)) + App.alappenznem))
            }
        }
        val osszeg = adatbazis.ExecuteScalar(DB, "SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE szamlakid = ?", szamlakid.element)?.toDoubleOrNull() ?: 0.0
        // Shows at most 8 rows of 30 dp plus 10 dp. Example: 3 items give 100, and 12 items give
        // 250 with scrolling.
        val magassag = minOf(tetelek.size, 8) * 30 + 10
        // Set before the question so a second press cannot start another void; on an exception it
        // is reset below.
        utolsostornofut = true
        // The yes/no message shows the invoice total from rendeles_szamlak, with the item list
        // drawn inside it; the lambda given the order id and the invoice id holder is passed for
        // the confirmation.
        App.uzenet(this, szava("Stornózza az utolsó számlát?") + " " + globals.szamformaz(osszeg) + App.alappenznem, msgtipus.IgenNem,
            { UtolsoszamlastornoClickLambda3(tetelek, magassag).invoke() }, magassag, UtolsoszamlastornoClickLambda4(this, id, szamlakid))
    } catch (ex: Exception) {
        utolsostornofut = false
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
}

/** A számla tételei (darab, név, összeg); ha a lista nem fér ki, alul nyíl jelzi a folytatást. */
@Composable
fun utolsotermeklista(tetelek: ArrayList<Triple<String, String, String>>, magassag: Int) {
    val allapot = rememberLazyListState()
    // vege is derived from the list state, and recomputed only when that state changes.
    val vege by remember(allapot) { derivedStateOf(UtolsoElemLambda(allapot)) }
    Box(Modifier.fillMaxWidth().height(magassag.dp)) {
        LazyColumn(Modifier.fillMaxSize(), state = allapot) {
            items(tetelek.size) { i ->
                val t = tetelek[i]
                // Rows are 30 dp high, the same unit used when the caller computes magassag.
                Row(Modifier.fillMaxWidth().height(30.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.first, Modifier.width(60.dp), color = Color.Black, fontSize = 15.sp)
                    Text(t.second, Modifier.weight(1f), color = Color.Black, fontSize = 15.sp, maxLines = 1)
                    Text(t.third, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // An empty list never shows the arrow.
        if (!vege && tetelek.isNotEmpty()) Text("▼", Modifier.align(Alignment.BottomCenter), color = Color.Black, fontSize = 14.sp)
    }
}

// ---------------------------------------------------------------------------------------
// Szállodai vendég: szobaterhelés (7-es fizetőeszköz)

/**
 * A fizetés zárása előtt: ha a fizetőeszközök közt a szobaterhelés (7) szerepel és még nincs terhelt vendég,
 * megnyílik a vendégkereső; a kiválasztott vendégre terhelés után a zárás újra indul. true = a zárás várjon.
 */
fun termekfelutes.szobaterheles(ff: fizetes): Boolean {
    // Returns false when a room guest is already stored or no payment line uses method 7, so the
    // caller goes on with the close. When runGuestTask restarts the close after a successful
    // charge, this check lets it through.
    if (dialogok.szobavendeg != null || ff.fizeteslist.none { it.penznem == 7L }) return false
    // The guest search callback always closes the searcher; a null guest means cancel, and the
    // payment window stays as it was.
    val k = sabeekereso(this) { v ->
        dialogok.szobakereso = null
        if (v != null) {
            // The service charge is the sum of the gross amounts of the VAT lines marked
            // szervizdije = 1.
            val szervizdij = ff.afalist.filter { it.szervizdije == 1 }.sumOf { it.brutto }
            // Set before the thread starts, so the payment actions are blocked while the charge
            // runs.
            fizetesfolyamatban = true
            // Runs off the UI thread with copies of the payment and VAT lists. The positional
            // arguments follow runGuestTask's parameter order, ending with the chosen guest.
            Thread(TermekfelutesLambda1(this, ff.fizetgrid, szervizdij, ff.fizeteslist.toList(), ff.afalist.toList(), 0, aktszerviz, 0, 0,
                asztalrendelesid, asztal_id, asztalnev, vip_id, 0.0, 0, 0, false, 0L, 0L, 0, v)).start()
        }
    }
    dialogok.szobakereso = k
    k.indit()
    // true tells the caller to stop the close for now.
    return true
}

/**
 * A szobaterhelés a háttérben: a rendelés tételei és a szervízdíj a vendég foglalására (sabeeapp.terheles);
 * sikernél a vendég megjegyezve és a fizetés zárása folytatódik, hibánál üzenet, a fizetés ablak nyitva marad.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun termekfelutes.Companion.runGuestTask(owner: termekfelutes, fizetgrid: List<*>, szervizdij: Double, fizeteslist: List<*>, afalist: List<*>, i1: Int, aktszerviz: Double,
                                          i2: Int, i3: Int, asztalrendelesid: Long, asztal_id: Long, asztalnev: String, vip_id: Long, d1: Double, i4: Int, i5: Int,
                                          b1: Boolean, l1: Long, l2: Long, i6: Int, vendeg: sabeekereso.sabeevendeg) {
    // A null value means the charge succeeded; any text is the message to show.
    var hiba: String?
    try {
        // Without loaded settings, a fresh FruitBeallitas object is used.
        val b = App.beallitasok ?: FruitBeallitas()
        // The rows, the service charge setting and its amount are charged to the guest's
        // reservation code.
        hiba = sabeeapp.terheles(b, vendeg.reservation_code, asztalrendelesid, fizetgrid as List<termekgridtyp_alap>, aktszerviz, szervizdij)
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
        // Any exception is logged and replaced by a fixed connection-failure message.
        hiba = App.szava("SabeeApp kapcsolat sikertelen!")
    }
    val h = hiba
    // UI state is changed only on the UI thread.
    owner.runOnUiThread {
        owner.fizetesfolyamatban = false
        val ff = owner.fizetesform
        // On error the payment form stays open and no guest is stored, so the next close asks
        // again.
        if (h != null) App.uzenet(owner, h, null)
        else if (ff != null) {
            // The guest is stored before simafizet_vege runs, so that pass through szobaterheles
            // returns false. If the payment form is already gone, nothing continues.
            owner.dialogok.szobavendeg = vendeg
            owner.simafizet_vege(ff)
        }
    }
}

/** A zárás tranzakciójában: a szobaterhelés vendége a számlára (roomnumber = foglalás kódja, roomguest = szoba és név). */
fun termekfelutes.szobaterhelesjelol(DB: android.database.sqlite.SQLiteDatabase, szamlakid: Long) {
    // Does nothing for payments without a room charge.
    val v = dialogok.szobavendeg ?: return
    // roomguest joins the room name and the guest name; trim drops the space when either one is
    // empty.
    adatbazis.ExecuteNonQuery(DB, "UPDATE rendeles_szamlak SET roomnumber = ?, roomguest = ? WHERE szamlakid = ?", v.reservation_code, App.ekezetconvert_vissza((v.szobanev + " " + v.ugyfelnev).trim()), szamlakid)
    // Cleared after writing, so the next payment has to choose a guest again.
    dialogok.szobavendeg = null
}
