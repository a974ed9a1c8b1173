/*
 * Builds a selectable list of button views, categories and products, and saves the chosen
 * assignment of one grid cell into the kocka_nezet and kocka_meret tables. gombnezetvalaszt holds
 * the editor state. betolt fills lista from gombfalista and preselects the row that matches the
 * current cell, sor_Click and meret change the selection, colour and span, and ok_Click writes
 * them through gombkockament inside one transaction. Colours move between the database and Compose
 * as "r,g,b" text through gombszinbol and gombszinszoveg. felulet draws this state and calls back
 * into these methods, and lista stays empty until betolt runs.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Parses "r,g,b" text into a colour. Each part is trimmed, so "255, 128, 0" gives Color(255, 128,
 * 0). Null, an empty string, a part that is not an integer or any count other than three gives
 * null, and callers then fall back to white.
 */
fun gombszinbol(s: String?): Color? = try {
    val p = (s ?: "").split(",").map { it.trim().toInt() }
    if (p.size == 3) Color(p[0], p[1], p[2]) else null
} catch (e: Exception) {
    null
}

/**
 * Reverses gombszinbol: each float channel in 0..1 is scaled by 255 and rounded, so 0.5 becomes
 * 128 and 1.0 becomes 255. Alpha is dropped.
 */
fun gombszinszoveg(c: Color): String = "${Math.round(c.red * 255f)},${Math.round(c.green * 255f)},${Math.round(c.blue * 255f)}"

/** Listába szerveztük: gombnézet-választó (ha >1), majd fő- és alkategóriák és termékek.
 * @param pultok a pultok, amelyeken látható termékek a listába kerülnek
 * @return Pair(sorok, gombnézetek Triple(id, név, szín)) */
fun gombfalista(pultok: List<Long>): Pair<List<gombfasor>, List<Triple<Long, String, Color>>> {
    // fa is a flat list in display order; each row's indent (behuz) and bold flag express the
    // hierarchy instead of nesting.
    val fa = mutableListOf<gombfasor>()
    val nezetek = mutableListOf<Triple<Long, String, Color>>()
    val db = adatbazis.kapcsolat()

    (adatbazis.ExecuteReader(db, "SELECT gombnezetekid, IFNULL(gombnezetnev, '') as gombnezetnev, szin FROM kocka_nezetek ORDER BY CASE WHEN gombnezetekid = 1 THEN 0 ELSE 1 END, gombnezetnev")!!).use { c ->
        while (c.moveToNext())
            // View id 1 sorts first and the rest follow by name; a missing or unparsable colour
            // becomes white.
            nezetek.add(Triple(globals.ertekl(c, "gombnezetekid"), App.ekezetconvert(adatbazis.mezo(c, "gombnezetnev")), gombszinbol(adatbazis.mezo(c, "szin")) ?: Color.White))
    }
    // The view rows are only offered when more than one view exists: a bold type-0 header at
    // indent 10, then one type-3 row per view at indent 20.
    if (nezetek.size > 1) {
        fa.add(gombfasor(0, 0, 0, App.szava("Gomb nézetek"), Color.White, 10, true, null))
        nezetek.forEach { n -> fa.add(gombfasor(3, n.first, 0, n.second, n.third, 20, false, null)) }
    }

    // Each counter id adds one OR clause, e.g. listOf(5, 7) gives " OR termek.pult_lat5=1 OR
    // termek.pult_lat7=1". With an empty list, only rows without a product pass the WHERE.
    var pultszuro = pultok.joinToString(separator = "") { " OR termek.pult_lat$it=1" }
    // The self-join pairs each category k with its children, and also pairs a top-level category
    // (kategoriaszulo = 0) with itself, so that self-row carries the main category's own name and
    // its directly attached products. Products and packagings are left-joined, so a category
    // without products still yields one row with a null termekid; only packagings with a null
    // kisz_valid are joined.
    val sql = "SELECT k.kategoriaid as fokatid, k2.kategoriaid as alkatid, CASE WHEN k.kategoriaid = k2.kategoriaid THEN k.kategorianev ELSE k2.kategorianev END as kategorianev,  termekid, termek.nev || ' ' || IFNULL(kiszerelesnev, '') as termeknev, termekkiszerelesid, IFNULL(termek.szin, '255,255,255') as tszin, IFNULL(k2.szin, '255,255,255') as kszin  FROM kategoria k JOIN kategoria k2 ON k.kategoriaid = k2.kategoriaszulo OR (k.kategoriaid = k2.kategoriaid AND k.kategoriaszulo = 0)  LEFT JOIN termek ON szulo = k2.kategoriaid LEFT JOIN termek_kiszereles on termek_id = termekid and kisz_valid is null  LEFT JOIN kiszereles on kiszereles_id = kiszerelesid WHERE termek.inaktiv is null AND (termekid IS NULL $pultszuro) "

    // Remember the last emitted main and sub category so each heading is added only once while
    // rows stream in sort order; that order puts a main category's self-row ahead of its children.
    var aktfokat = 0L
    var aktalkat = 0L
    (adatbazis.ExecuteReader(db, "$sql ORDER BY k.kategorianev, CASE WHEN k.kategoriaid = k2.kategoriaid THEN 0 ELSE 1 END, k2.kategorianev, termek.leiras, kiszerelesnev")!!).use { c ->
        while (c.moveToNext()) {
            val fokat = globals.ertekl(c, "fokatid")
            val alkat = globals.ertekl(c, "alkatid")
            val katnev = App.ekezetconvert(adatbazis.mezo(c, "kategorianev"))
            val kszin = gombszinbol(adatbazis.mezo(c, "kszin")) ?: Color.White
            // A new main category id emits a bold type-2 heading at indent 10, named from the
            // first row of that group.
            if (aktfokat != fokat) {
                fa.add(gombfasor(2, fokat, 0, katnev, kszin, 10, true, null))
                aktfokat = fokat
            }
            // Subcategory headings at indent 20 are skipped for the self-row, where alkat equals
            // fokat.
            if (alkat != aktalkat && fokat != alkat)
                fa.add(gombfasor(2, alkat, 0, katnev, kszin, 20, true, null))
            aktalkat = alkat
            // Only rows with both a product and a packaging become type-1 rows. Products attached
            // directly to a main category sit at indent 20, and those under a subcategory at 30.
            if (adatbazis.mezo(c, "termekid") != "" && adatbazis.mezo(c, "termekkiszerelesid") != "")
                fa.add(gombfasor(1, globals.ertekl(c, "termekid"), globals.ertekl(c, "termekkiszerelesid"), App.ekezetconvert(adatbazis.mezo(c, "termeknev")), gombszinbol(adatbazis.mezo(c, "tszin")) ?: Color.White, if (fokat == alkat) 20 else 30, false, null))
        }
    }
    return Pair(fa, nezetek)
}

/** Egy kocka (sor/oszlop) termék+kiszerelés+szín+méret hozzárendelésének mentése */
fun gombkockament(DB2: SQLiteDatabase, pult: Long, sor: Int, oszlop: Int, tipus: Int, id: Long, id2: Long, szin: Color, meretx: Int, merety: Int) {
    // SQL fragment used by the updates: sync state 1 becomes 2 and 3 becomes 4, 2 and 4 stay, null
    // stays null, and any other value becomes null because the CASE has no ELSE. The inserts below
    // do not set syncfel.
    val syncfelcase = " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
    // 23 commas make 24 empty fields, which is the value stored when the cell holds no item.
    val ures = ",".repeat(23)
    // The token is repeated into 24 comma-separated fields: "k<id>" for a category (tipus 2),
    // "i<id>" for a view (tipus 3) and the bare id for a product. For example, tipus 2 with id 7
    // gives "k7,k7,...,k7" with 24 entries. Tipus 0 or a non-positive id stores the empty fields.
    val termek = if (tipus != 0 && id > 0) "${when (tipus) { 2 -> "k$id"; 3 -> "i$id"; else -> id.toString() }}${(",${when (tipus) { 2 -> "k$id"; 3 -> "i$id"; else -> id.toString() }}").repeat(23)}" else ures
    // Packaging ids are stored only for product rows (tipus 1) with a non-zero id2, in the same
    // 24-field layout.
    val kisz = if (tipus == 1 && id > 0 && id2 != 0L) "$id2${(",$id2").repeat(23)}" else ures

    // Looks for an existing row for this row, column and counter. The scalar text is parsed
    // through Double, so "5.0" and "5" both give 5. Null means a new row is inserted with the next
    // id from globals.maxid.
    val knid = adatbazis.ExecuteScalar(DB2, "SELECT kockanezetid FROM kocka_nezet WHERE sor_szam = ? AND oszlop_szam = ? AND pult_id = ?", sor, oszlop, pult)?.toDoubleOrNull()?.toLong()
    if (knid == null) adatbazis.ExecuteNonQuery(DB2, "INSERT INTO kocka_nezet (kockanezetid, sor_szam, oszlop_szam, termek, kiszereles, pult_id, knszin) VALUES (?, ?, ?, ?, ?, ?, ?)", globals.maxid("kocka_nezet", DB2) + 1, sor, oszlop, termek, kisz, pult, gombszinszoveg(szin))
    else adatbazis.ExecuteNonQuery(DB2, "UPDATE kocka_nezet SET $syncfelcase, knszin = ?, termek = ?, kiszereles = ? WHERE kockanezetid = ?", gombszinszoveg(szin), termek, kisz, knid)

    // The span lives in a separate table and uses the same find, then insert-or-update, pattern.
    // ok_Click runs both writes in one transaction.
    val kmid = adatbazis.ExecuteScalar(DB2, "SELECT kockameretid FROM kocka_meret WHERE sor = ? AND oszlop = ? AND pult_id = ?", sor, oszlop, pult)?.toDoubleOrNull()?.toLong()
    if (kmid == null) adatbazis.ExecuteNonQuery(DB2, "INSERT INTO kocka_meret (kockameretid, sor, oszlop, meretx, merety, pult_id) VALUES (?, ?, ?, ?, ?, ?)", globals.maxid("kocka_meret", DB2) + 1, sor, oszlop, meretx, merety, pult)
    else adatbazis.ExecuteNonQuery(DB2, "UPDATE kocka_meret SET $syncfelcase, meretx = ?, merety = ? WHERE kockameretid = ?", meretx, merety, kmid)
}

/**
 * Editing state for one grid cell, aktkocka, of f. The Compose state fields make felulet recompose
 * whenever they change.
 */
class gombnezetvalaszt(private val f: termekfelutes, private val aktkocka: termeknormal) {
    val lista = mutableStateListOf<gombfasor>()
    /**
     * Index into the full lista, not the filtered one; -1 means nothing is selected.
     */
    var kijelolt by mutableStateOf(-1)
    var kereso by mutableStateOf("")
    var szin by mutableStateOf(Color.White)
    var meretx by mutableStateOf(1)
    var merety by mutableStateOf(1)
    var szinablak by mutableStateOf(false)  //ha true, akkor a szinválasztó ablak látszik

    fun betolt() : Boolean {
        try {
            // The list is rebuilt from scratch so repeated calls do not duplicate rows. Only the
            // current location, f.akthelyszin, is passed as the counter filter.
            lista.clear()
            lista.addAll(gombfalista(listOf(f.akthelyszin)).first)  //a választható elemek listáját kérem le

            //ha üres a meglévő gombkocka, akkor az 1x1-es fehér gombocska legyen az alap
            val ures = aktkocka.termekid <= 0
            // An empty cell (termekid <= 0) starts as a white 1x1 button; an occupied cell keeps
            // its stored span and colour.
            meretx = if (ures) 1 else aktkocka.meretx
            merety = if (ures) 1 else aktkocka.merety
            szin = if (ures) Color.White else aktkocka.szin

            //keressük meg a lista elemei közt a jelenlegi gombkockát (ha nem üres)
            kijelolt = -1
            // First try an exact match; for products (tipus 1) this also compares the packaging id
            // parsed from termekkiszerelesid, which is 0 if not numeric. If nothing matches, fall
            // back to the first row with the same type and id whatever its packaging, and leave -1
            // if that fails too.
            if (!ures) {
                val kisz = aktkocka.termekkiszerelesid.toLongOrNull() ?: 0L
                kijelolt = lista.indexOfFirst { it.tipus == aktkocka.tipus && it.id == aktkocka.termekid && (aktkocka.tipus != 1 || it.id2 == kisz) }
                if (kijelolt == -1) kijelolt = lista.indexOfFirst { it.tipus == aktkocka.tipus && it.id == aktkocka.termekid }
            }
            return true
        } catch (ex: Exception) {
            // On any error, the message and stack trace go to globals.hiba and false is returned,
            // so the caller can tell a failed load apart.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return false
    }

    fun sor_Click(i: Int) {
        // An index outside the list is ignored.
        val s = lista.elementAtOrNull(i) ?: return

        //ha a most kiválasztottra kattintok, akkor kikapcsolom a kijelölést
        if (s.tipus == 0 || kijelolt == i) {
            // Header rows (tipus 0) cannot be selected. Clicking one, or clicking the selected row
            // again, clears the selection and resets the colour to white.
            kijelolt = -1
            szin = Color.White
            return
        }

        //kijelölöm a kiválasztott sort
        kijelolt = i
        // Selecting a row takes over that row's own colour and replaces any colour picked earlier.
        szin = s.szin
    }

    private fun ures(sor: Int, oszlop: Int) : Boolean {  //ezt a sor/oszlopot üres kockahelynek tekinthetem-e?
        // Positions outside the grid never count as free, which stops a button from growing past
        // the edge.
        if (sor < 0 || oszlop < 0 || sor >= f.maxkockasor || oszlop >= f.maxkockaoszlop) return false
        // The grid is stored row by row: with maxkockaoszlop 8, sor 2 and oszlop 3 read entry 19.
        // Elvis binds tighter than ==, so a missing entry reads as 0, and only termekid -1 counts
        // as free.
        return f.gombnezet.elementAtOrNull(oszlop + sor * f.maxkockaoszlop)?.termekid ?: 0L == -1L
    }

    fun meret(dx: Int, dy: Int) {  //a méret ennyivel változik
        val ujx = meretx + dx
        val ujy = merety + dy
        if (ujx < 1 || ujy < 1) return  //egyetlen irányba sem csökkenhet 1 alá

        if (dx > 0 || dy > 0) {  //ha van legalább egy növelő lépés
            //csak az eddig nem foglalt kockahelyeknek kell üresnek lenniük
            val regix = if (aktkocka.termekid > 0) aktkocka.meretx else 1
            val regiy = if (aktkocka.termekid > 0) aktkocka.merety else 1
            // Every cell of the new rectangle outside the old footprint must be free, or the step
            // is refused with no change. For example, an empty cell at sor 2, oszlop 3 growing to
            // 2x1 checks only (2, 4). Shrinking skips this check entirely.
            for (y in 0 until ujy) for (x in 0 until ujx)
                if ((y >= regiy || x >= regix) && !ures(aktkocka.sor + y, aktkocka.oszlop + x)) return
        }
        //ha a fenti ellenőrzés hibátlan volt (vagy épp csökkentek), akkor megyünk tovább
        meretx = ujx
        merety = ujy
    }

    fun ok_Click() {
        try {
            // With no selection, s is null and tipus 0 with id 0 is saved; this writes the empty
            // item fields while colour and span are still stored.
            val s = lista.getOrNull(kijelolt)
            val ofszet = (f.aktgombnezet - 1) * 100 //az aktuális gombnézet oszlopeltolása

            val DB: SQLiteDatabase = adatbazis.kapcsolat()
            // endTransaction in the finally block rolls both writes back unless
            // setTransactionSuccessful was reached.
            DB.beginTransaction()
            try {
                // Grid positions are 0-based in memory and 1-based in the tables, and each view
                // shifts columns by 100. For example, cell sor 0, oszlop 4 in view 2 is saved as
                // row 1, column 105.
                gombkockament(DB, f.akthelyszin, aktkocka.sor + 1, aktkocka.oszlop + 1 + ofszet.toInt(), s?.tipus ?: 0, s?.id ?: 0, s?.id2 ?: 0, szin, meretx, merety)
                DB.setTransactionSuccessful()
            } finally {
                DB.endTransaction()
            }
            // After the commit, the database cache is cleared, f.gombvalaszto is set to null and
            // f.gombnezetkitesz() is called. If anything fails, the error is reported and these
            // steps are skipped.
            adatbazis.cacheurit()
            f.gombvalaszto = null
            f.gombnezetkitesz()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Composable fun felulet() {
        // Full-screen, half-transparent black layer behind the centred 760x710 dp window.
        Box(
            Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(),
            contentAlignment = Alignment.Center
        ) {
            Box(  //a középre igazított ablak háttere
                Modifier.size(760.dp, 710.dp).FruitHatter(3),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    Modifier.fillMaxSize().padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) { //bal oldalt a lista, jobb oldalt a gomb tulajdonságai
                    Column( //bal oldalt a keresés/lista rész, a jobb oldalon a gombtulajdonságok
                        Modifier.width(400.dp).fillMaxHeight().FruitHatter(2).padding(10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        bevitelimezo("", kereso, Modifier.fillMaxWidth(), cimke = App.szava("Keresés"), textAlign = TextAlign.End, ikon = R.drawable.szurimage) { ujertek -> kereso = ujertek }
                        // The search text and each row name are passed through globals.ekezetcsere
                        // and lowercased, then matched as a substring. A blank search keeps every
                        // row.
                        val keres = globals.ekezetcsere(kereso).lowercase().trim()
                        // listafigyelo holds indices into the full lista, so selection and clicks
                        // keep using full-list indices while a filter is active.
                        val listafigyelo = lista.indices.filter { keres == "" || globals.ekezetcsere(lista[it].nev).lowercase().contains(keres) } //szűrt lista
                        val lallapot = rememberLazyListState()
                        // Runs once, on first composition, and scrolls to the selected row's
                        // position in the filtered list. A position of 0 is already at the top,
                        // and -1 means nothing is selected or the row is filtered out.
                        LaunchedEffect(Unit) {
                            //a kijelölt sorhoz görgetem a listát
                            val aktsor = listafigyelo.indexOf(kijelolt)
                            if (aktsor > 0) lallapot.scrollToItem(aktsor)
                        }
                        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 4.dp), state = lallapot) { //feltöltöm a listát
                            items(listafigyelo.size) { itemIndex ->
                                val i = listafigyelo[itemIndex]  //az elem indexe a teljes listában
                                val s = lista[i]
                                // Each row shows its name with its indent and bold flag,
                                // highlights the selected index and sends clicks to sor_Click.
                                FruitGrid5sor(s.nev, kijelolt == i, 14, s.behuz, s.felkover) { sor_Click(i) }
                            }
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Column( //bal oldalt a keresés/lista rész, a jobb oldalon a gombtulajdonságok
                        Modifier.weight(1f).FruitHatter(2).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Local composable for one size row: a minus button, the current value and
                        // a plus button. Both buttons go through meret, so growing is checked
                        // against the grid.
                        @Composable fun parameter(vizszintes: Boolean) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(text = App.szava(if (vizszintes) "Vízszintes méret:" else "Függőleges méret:"), modifier = Modifier.width(140.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                                kisgomb("-", 50) { if (vizszintes) meret(-1, 0) else meret(0, -1) }
                                Text(text = (if (vizszintes) meretx else merety).toString(), modifier = Modifier.width(50.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333), textAlign = TextAlign.Center)
                                kisgomb("+", 50) { if (vizszintes) meret(1, 0) else meret(0, 1) }
                            }
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = App.szava("Szín:"), modifier = Modifier.width(140.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                            // Tapping the colour swatch sets szinablak, which shows the colour
                            // picker over the window.
                            Box(Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(5.dp)).background(szin).border(1.dp, Color.Black, RoundedCornerShape(5.dp)).nemvillanokatt { szinablak = true })
                        }
                        // Draws the horizontal size row first, then the vertical one.
                        for (i in listOf(true, false)) parameter(i)
                    }
                }

                Row(  //alul az Ok és a Mégsem gomb
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FeketeGomb(App.szava("Ok"), true, 120) { ok_Click() }
                    // Cancel only sets f.gombvalaszto to null and saves nothing.
                    FeketeGomb(App.szava("Mégsem"), true, 120) { f.gombvalaszto = null }
                }
            }
            // The picker's accept callback takes over the chosen colour and closes the picker; the
            // other callback only closes it.
            if (szinablak) {
                szinvalaszt(
                    szin,
                    elfogad = { //a kiválasztott szín átvétele
                        szin = it
                        szinablak = false
                    },
                    semmi = { szinablak = false }
                )
            }
        }
    }
}
