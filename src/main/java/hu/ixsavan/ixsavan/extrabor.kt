/*
 * Shows a dialog for recording an extra tip in one of a set of quick-select currencies, either for
 * a staff member or for an existing invoice that has no tip yet. On construction, betolt loads the
 * currency buttons, the valid users and, on a background thread, the recent invoices into Compose
 * state lists that the UI reads. The keypad handlers build the amount as text in fizetosszeg.
 * ok_Click writes the database rows in one transaction, advances the shared id counters in
 * globals.forgalommezok, starts a sync and closes the dialog through bezar.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math
import java.text.SimpleDateFormat
import java.util.Locale

class extrabor(private val ablak: FruitForm, private val bezar: () -> Unit) {

    /**
     * One invoice row in the list. fizetve is filled with the user's name by szamlakfeltolt, and
     * userid is that user's id, which is reused when a tip is booked on the invoice.
     */
    class szamlasor(val szamlakid: Long, val asztalrendelesid: Long, val osszeg: Double,
                    val datum: String, val fizetve: String, val userid: Long)

    /**
     * Set while ok_Click is writing and cleared in its finally block, so a nested Ok press returns
     * early instead of writing a second set of rows.
     */
    private var mentesfut = false

    /**
     * True when the user list is shown and the tip goes to a user. False when the invoice list is
     * shown and the tip goes to the selected invoice. ok_Click branches on it.
     */
    var felhasznalok by mutableStateOf(true)
    val userlista = mutableStateListOf<Pair<Long, String>>()
    /**
     * Holds a user id, not a list index. -1 means no user is selected, and ok_Click then saves
     * nothing.
     */
    var userkijelolt by mutableStateOf(-1L)
    val szamlalista = mutableStateListOf<szamlasor>()
    /**
     * Index into szamlalista, unlike userkijelolt. -1, or any index outside the list, makes
     * ok_Click return without saving.
     */
    var szamlakijelolt by mutableStateOf(-1)
    var fizetosszeg by mutableStateOf("")
    /**
     * Eleven slots, one for each key p0 through p10 in billentyuzet. A null slot is drawn as a
     * disabled, unlabeled key.
     */
    val penzgombok = arrayOfNulls<fizetes.penznemtype>(11)
    /**
     * Index of the selected slot in penzgombok, or -1 when every slot is empty.
     */
    var aktivgomb by mutableStateOf(-1)

    init {
        betolt()
    }

    /**
     * Runs once from init. Any exception is reported through globals.hiba and leaves the lists as
     * far as they got.
     */
    private fun betolt() {
        try {
            // If the settings are not loaded, nothing is filled at all, and the buttons and lists
            // stay empty.
            val b = App.beallitasok ?: return
            val db = adatbazis.kapcsolat()
            // The setting is a comma-separated list of currency ids, where the position of each id
            // is its button slot.
            val gyorsgomb = b.ertek("gyorsgomb").split(',')
            adatbazis.ExecuteReader(db, "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam FROM fizetoeszkoz LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?", App.aktmunkanap).use { c ->
                while (c.moveToNext()) {
                    // The id is parsed as a double first, so text such as "3.0" still yields 3.
                    // Rows whose id does not parse are skipped.
                    val id = adatbazis.mezo(c, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
                    val ai = c.getColumnIndex("arfolyam")
                    val nincsarfolyam = ai < 0 || c.isNull(ai)
                    // Currencies 0 and 1 are kept even without a rate for the current workday and
                    // fall back to a rate of 1.0. Any other currency without a rate is left out.
                    if (id != 0L && id != 1L && nincsarfolyam) continue
                    // Decimal commas are turned into points before parsing, and a rate that still
                    // does not parse becomes 1.0.
                    val arfolyam = if (nincsarfolyam) 1.0 else c.getString(ai).replace(',', '.').toDoubleOrNull() ?: 1.0
                    val p = fizetes.penznemtype(
                        id,
                        App.ekezetconvert(adatbazis.mezo(c, "hosszunev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rovidnev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rnev")),
                        arfolyam, 0
                    )
                    // A currency fills every slot whose entry matches its id, and entries past
                    // slot 10 are ignored. For example, "0,5,,1" puts currency 0 in slot 0,
                    // currency 5 in slot 1 and currency 1 in slot 3, leaving slot 2 empty.
                    gyorsgomb.forEachIndexed { i, gid ->
                        if (i < penzgombok.size && gid.trim() == id.toString()) penzgombok[i] = p
                    }
                }
            }
            // Currency 0 is preselected when it has a slot. Otherwise the first filled slot is
            // chosen, and -1 if none is filled.
            aktivgomb = penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }.let { if (it == -1) penzgombok.indexOfFirst { x -> x != null } else it }
            adatbazis.ExecuteReader(db, "SELECT userid, nev FROM user WHERE valid = 1 ORDER BY nev").use { c ->
                while (c.moveToNext()) {
                    val id = adatbazis.mezo(c, "userid").toDoubleOrNull()?.toLong() ?: continue
                    userlista.add(Pair(id, App.ekezetconvert(adatbazis.mezo(c, "nev"))))
                }
            }
            // The logged-in user is preselected only if they appear among the valid users.
            // Otherwise no user is selected.
            userkijelolt = if (userlista.any { it.first == globals.userid }) globals.userid else -1L
            szamlakfeltolt()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Loads invoices off the UI thread and swaps them into szamlalista on the UI thread, so the
     * state list is only changed there.
     */
    private fun szamlakfeltolt() {
        // The workday is captured before the thread starts, so the query uses the value current at
        // call time.
        val munkanap = App.aktmunkanap
        Thread({
            val lista = ArrayList<szamlasor>()
            try {
                val ds = adatforras.megnyitforgalmi()
                try {
                    val df = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US)
                    // The query keeps only the current workday's invoices that have no tip row, no
                    // staff flag, and no storno on either the invoice or the order. It returns at
                    // most the 100 newest, one row per invoice.
                    ds.query("SELECT user.nev, szamlakid, asztalrendelesid, szamla_vegosszeg, rendeles_szamlak.datum, userid FROM rendeles_szamlak JOIN asztal_rendeles_szamlak ON x_rendeles_szamlak_id = rendeles_szamlak.szamlakid JOIN asztal_rendeles ON x_asztal_rendeles_id = asztalrendelesid JOIN user ON userid = rendeles_szamlak.user_id JOIN helyszin ON helyszinid = rendeles_szamlak.helyszin_id LEFT JOIN vip_ugyfel ON ugyfelid = vip_id LEFT JOIN borravalo ON szamlak_id = szamlakid WHERE rendeles_szamlak.munkanap_id = '" + munkanap + "' AND borravaloid IS NULL AND (szemelyzet IS NULL OR (szemelyzet + 0) = 0) AND sstorno_id IS NULL AND astorno_id IS NULL GROUP BY szamlakid ORDER BY rendeles_szamlak.datum DESC LIMIT 100").forEach { s ->
                        lista.add(szamlasor(
                            s.d("szamlakid").toLong(),
                            s.d("asztalrendelesid").toLong(),
                            s.d("szamla_vegosszeg"),
                            admin.datumparse(s.s("datum"))?.let { df.format(it) } ?: s.s("datum"),
                            App.ekezetconvert(s.s("nev")),
                            s.d("userid").toLong()
                        ))
                    }
                } finally { ds.close() }
            } catch (e: Exception) {
                // After an error, whatever rows were read before it are still posted and replace
                // the list.
                globals.hiba(e.message + globals.stacktrace(e))
            }
            ablak.runOnUiThread {
                szamlalista.clear()
                szamlalista.addAll(lista)
            }
        }, "extrabor").start()
    }

    /**
     * A leading zero is ignored, so "0" on an empty field adds nothing. A zero after a digit or
     * comma is appended.
     */
    fun szam1_Click(szam: String) {
        if (szam == "0" && fizetosszeg == "") return
        fizetosszeg += szam
    }

    /**
     * "00" is only appended after something is typed, so "5" becomes "500" but an empty field
     * stays empty.
     */
    fun szam00_Click() {
        if (fizetosszeg != "") fizetosszeg += "00"
    }

    /**
     * Adds a comma only if the text has no comma or point yet, so the amount has at most one
     * decimal separator.
     */
    fun tizedes_Click() {
        if (!fizetosszeg.contains(',') && !fizetosszeg.contains('.')) fizetosszeg += ","
    }

    /**
     * Removes the last character and does nothing on an empty field.
     */
    fun vissza_Click() {
        if (fizetosszeg != "") fizetosszeg = fizetosszeg.substring(0, fizetosszeg.length - 1)
    }

    /**
     * Returns silently when a save is running, when there is no workday, currency, parseable
     * amount or counter object, or when the needed selection is missing. The comma is swapped for
     * a point before parsing, so "12,5" becomes 12.5.
     */
    fun ok_Click() {
        try {
            if (mentesfut) return
            if (App.aktmunkanap == -1L) return
            val p = penzgombok.getOrNull(aktivgomb) ?: return
            val osszeg = fizetosszeg.replace(',', '.').toDoubleOrNull() ?: return
            val fm = globals.forgalommezok ?: return
            val db = adatbazis.kapcsolat()
            val most = globals.curtime()
            val osszegs = Math.ToString(osszeg)
            if (felhasznalok) {
                val ujuser = userkijelolt
                if (ujuser == -1L) return
                mentesfut = true
                // New ids are the last ids known in memory plus one for each table. The same
                // values are then written to szinkron, so the next save continues from them.
                val uccsoid = fm.asztal_rendeles + 1
                val utszamid = fm.rendeles_szamlak + 1
                val utolsoborravalo = fm.borravalo + 1
                val utasztszaml = fm.asztal_rendeles_szamlak + 1
                // A negative, machine-specific table id marks these synthetic orders. For example,
                // machine 3 gives -300.
                val gyors = App.gepid * -100
                db.beginTransaction()
                try {
                    // Creates an order that is already closed (status 2) and has zero totals, with
                    // the tip stored as its zaras_borravalo.
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO asztal_rendeles (status, zaras_szervizdij, zaras_kedvezmeny, zaras_osszeg, zaras_borravalo, vegeido, asztalrendelesid, szekszam, asztal_id, kezdoido, gep_id, munkanap_id, rendeles_user_id, virt_nev, helyszin_id, szervizdij) VALUES (2, 0, 0, 0, ?, ?, ?, 0, ?, ?, ?, ?, ?, null, ?, 0)",
                        osszegs, most, uccsoid, gyors, most, App.gepid, App.aktmunkanap, ujuser, App.helyszin)
                    // Creates a zero-total invoice for the order, so the tip row has an invoice to
                    // point to.
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, vegossz, helyszin_id, gep_id, user_id, asztal_id, datum, munkanap_id, szamla_vegosszeg) VALUES (?, ?, null, null, 0, ?, ?, ?, ?, ?, ?, 0)",
                        utszamid, uccsoid, App.helyszin, App.gepid, ujuser, gyors, most, App.aktmunkanap)
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO borravalo (borravaloid, szamlak_id, borravalo_osszeg, asztal_rendeles_id, gep_id, user_id, penznem) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        utolsoborravalo, utszamid, osszegs, uccsoid, App.gepid, ujuser, p.fizetoeszkozid)
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)",
                        utasztszaml, uccsoid, utszamid)
                    // The counter table is updated in the same transaction as the inserts, so ids
                    // and rows are committed together.
                    db.execSQL("UPDATE szinkron SET asztal_rendeles = '" + uccsoid + "', rendeles_szamlak = '" + utszamid + "', borravalo = '" + utolsoborravalo + "', asztal_rendeles_szamlak = '" + utasztszaml + "'")
                    db.setTransactionSuccessful()
                } finally { db.endTransaction(); mentesfut = false }
                // The in-memory counters are advanced only after the transaction ends without an
                // exception. A failed save leaves them unchanged.
                fm.asztal_rendeles = uccsoid
                fm.rendeles_szamlak = utszamid
                fm.borravalo = utolsoborravalo
                fm.asztal_rendeles_szamlak = utasztszaml
            } else {
                // Invoice mode adds a single tip row to the selected invoice and books it to that
                // invoice's user, not to userkijelolt.
                val sz = szamlalista.getOrNull(szamlakijelolt) ?: return
                mentesfut = true
                val utolsoborravalo = fm.borravalo + 1
                db.beginTransaction()
                try {
                    adatbazis.ExecuteNonQuery(db,
                        "INSERT INTO borravalo (borravaloid, szamlak_id, borravalo_osszeg, asztal_rendeles_id, gep_id, user_id, penznem) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        utolsoborravalo, sz.szamlakid, osszegs, sz.asztalrendelesid, App.gepid, sz.userid, p.fizetoeszkozid)
                    db.execSQL("UPDATE szinkron SET borravalo = '" + utolsoborravalo + "'")
                    db.setTransactionSuccessful()
                } finally { db.endTransaction(); mentesfut = false }
                fm.borravalo = utolsoborravalo
            }
            // The sync runs on its own thread so the dialog can close straight away.
            Thread { App.szinkronszerv?.szinkronazonnal() }.start()
            bezar()
        } catch (e: Exception) {
            // Clears the guard in case the exception happened outside the inner finally blocks, so
            // the next Ok press can save again.
            mentesfut = false
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Draws the dialog over a half-transparent backdrop. On the left, the two tab buttons switch
     * felhasznalok and the list below follows them. On the right are the amount display and
     * keypad. The bottom row holds Ok and Cancel, and Cancel closes through bezar without saving.
     */
    @Composable
    fun felulet() {
        Box(modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier.size(650.dp, 660.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFFBEBEBE)).border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                Row(modifier = Modifier.fillMaxSize().padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Box(modifier = Modifier.weight(1f).padding(end = 5.dp), contentAlignment = Alignment.TopStart) {
                                // The fifth argument is true for the tab whose list is currently
                                // shown.
                                FeketeGomb(App.szava("Felhasználók"), true, 0, 50, felhasznalok) { felhasznalok = true }
                            }
                            Box(modifier = Modifier.weight(1f).padding(start = 5.dp), contentAlignment = Alignment.TopStart) {
                                FeketeGomb(App.szava("Számlák"), true, 0, 50, !felhasznalok) { felhasznalok = false }
                            }
                        }
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp)) {
                            // Each list item is built by an item class that is handed this dialog
                            // and the row index.
                            if (felhasznalok) items(userlista.size) { index -> ExtraborUserItem(this@extrabor).invoke(this, index) }
                            else items(szamlalista.size) { index -> ExtraborSzamlaItem(this@extrabor).invoke(this, index) }
                        }
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    Column(modifier = Modifier.width(345.dp).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Box(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = 10.dp).height(50.dp).background(Color(0xFFEDEFEF)).border(1.dp, Color.Black), contentAlignment = Alignment.Center) {
                            Text(fizetosszeg, color = Color.Black, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        }
                        Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 5.dp, top = 10.dp, end = 5.dp, bottom = 5.dp), contentAlignment = Alignment.TopStart) {
                            billentyuzet()
                        }
                    }
                }
                Row(modifier = Modifier.align(Alignment.BottomCenter).width(325.dp).padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { FeketeGomb(App.szava("Ok"), true, 0, 50) { ok_Click() } }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { FeketeGomb(App.szava("Mégsem"), true, 0, 50) { bezar() } }
                }
            }
        }
    }

    /**
     * Draws one invoice row. The amount is rounded with App.alappenzkerek and shown with the base
     * currency. The date and user name appear on the right, and the colors and background switch
     * when the row is selected.
     */
    @Composable
    internal fun szamlasorfelulet(s: szamlasor, kijelolt: Boolean, katt: () -> Unit) {
        val szin = if (kijelolt) Color.White else Color.Black
        Box(modifier = Modifier.fillMaxWidth().height(52.dp).nemvillanokatt(ExtraborSzamlasorClick(katt)), contentAlignment = Alignment.TopStart) {
            Image(painter = kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(globals.szamformaz(Math.Round(s.osszeg, App.alappenzkerek)) + App.alappenznem,
                    modifier = Modifier.weight(1f).padding(start = 10.dp), color = szin, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Column(modifier = Modifier.weight(1f).padding(end = 10.dp), horizontalAlignment = Alignment.End) {
                    Text(s.datum, color = szin, fontSize = 14.sp, maxLines = 1)
                    Text(s.fizetve, color = szin, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
    }

    /**
     * Lays out a 6×4 grid. The currency keys p0 to p10 run along the top row, down the right
     * column and back along the bottom row in reverse order, around the digit block. Each row has
     * the same weight, so the rows share the height equally.
     */
    @Composable
    private fun billentyuzet() {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val sorok = listOf(listOf("p0","p1","p2","p3"), listOf("1","2","3","p4"), listOf("4","5","6","p5"), listOf("7","8","9","p6"), listOf(",","0","00","<"), listOf("p10","p9","p8","p7"))
            for (sor in sorok) {
                Row(modifier = Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    for (g in sor) {
                        Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(5.dp), contentAlignment = Alignment.TopStart) { racsgomb(g) }
                    }
                }
            }
        }
    }

    @Composable
    private fun racsgomb(g: String) {
        // "p<n>" keys are the quick currency buttons stored in penzgombok
        if (g.startsWith("p")) {
            // The number after "p" is the slot index. billentyuzet only produces 0 to 10, which
            // matches the eleven slots.
            val i = g.substring(1).toInt()
            val p = penzgombok[i]
            // The key is enabled only when its slot has a currency, and it is highlighted when it
            // is the selected slot.
            FeketeGomb(p?.rnev ?: "", p != null, 0, 1000, aktivgomb == i && p != null, 18, onClick = ExtraborRacsgombAction(p, this, i))
            return
        }
        when (g) {
            "," -> FeketeGomb(",", true, 0, 1000, fontsize = 26, szamgomb = true) { tizedes_Click() }
            "<" -> FeketeGomb("", true, 0, 1000, vissza = true) { vissza_Click() }
            "00" -> FeketeGomb("00", true, 0, 1000, fontsize = 26, szamgomb = true) { szam00_Click() }
            else -> FeketeGomb(g, true, 0, 1000, fontsize = 26, szamgomb = true) { szam1_Click(g) }
        }
    }
}
