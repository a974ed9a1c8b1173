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

class gombnezetvalaszt(private val f: termekfelutes, private val aktkocka: termeknormal) {
    val lista = mutableStateListOf<gombfasor>()
    var kijelolt by mutableStateOf(-1)
    var kereso by mutableStateOf("")
    var szin by mutableStateOf(Color.White)
    var meretx by mutableStateOf(1)
    var merety by mutableStateOf(1)
    var szinablak by mutableStateOf(false)  //ha true, akkor a szinválasztó ablak látszik

    fun betolt() : Boolean {
        try {
            lista.clear()
            // The list is rebuilt on every load, so kijelolt has to be searched for again below.
            lista.addAll(gombfalista(listOf(f.akthelyszin)).first)  //a választható elemek listáját kérem le

            //ha üres a meglévő gombkocka, akkor az 1x1-es fehér gombocska legyen az alap
            val ures = aktkocka.termekid <= 0
            meretx = if (ures) 1 else aktkocka.meretx
            merety = if (ures) 1 else aktkocka.merety
            szin = if (ures) Color.White else aktkocka.szin

            //keressük meg a lista elemei közt a jelenlegi gombkockát (ha nem üres)
            kijelolt = -1
            if (!ures) {
                val kisz = aktkocka.termekkiszerelesid.toLongOrNull() ?: 0L
                // For type 1 the packaging id (id2) must also match. If nothing matches that way,
                // the next line falls back to matching type and id only. A termekkiszerelesid that
                // cannot be parsed counts as 0.
                kijelolt = lista.indexOfFirst { it.tipus == aktkocka.tipus && it.id == aktkocka.termekid && (aktkocka.tipus != 1 || it.id2 == kisz) }
                if (kijelolt == -1) kijelolt = lista.indexOfFirst { it.tipus == aktkocka.tipus && it.id == aktkocka.termekid }
            }
            return true
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return false
    }

    fun sor_Click(i: Int) {
        // An index outside the list is ignored.
        val s = lista.elementAtOrNull(i) ?: return

        //ha a most kiválasztottra kattintok, akkor kikapcsolom a kijelölést
        if (s.tipus == 0 || kijelolt == i) {
            kijelolt = -1
            szin = Color.White
            return
        }

        //kijelölöm a kiválasztott sort
        kijelolt = i
        szin = s.szin
    }

    private fun ures(sor: Int, oszlop: Int) : Boolean {  //ezt a sor/oszlopot üres kockahelynek tekinthetem-e?
        if (sor < 0 || oszlop < 0 || sor >= f.maxkockasor || oszlop >= f.maxkockaoszlop) return false
        // Cells that fall outside the grid never count as empty. A cell counts as empty only when
        // its termekid is -1. A missing element gives 0, which is not -1, so it is also taken as
        // occupied.
        return f.gombnezet.elementAtOrNull(oszlop + sor * f.maxkockaoszlop)?.termekid ?: 0L == -1L
    }

    fun meret(dx: Int, dy: Int) {  //a méret ennyivel változik
        val ujx = meretx + dx
        val ujy = merety + dy
        // Both sizes stay at least 1. A step that would go below 1 leaves the size unchanged.
        if (ujx < 1 || ujy < 1) return  //egyetlen irányba sem csökkenhet 1 alá

        // The emptiness check runs only when growing. Shrinking frees cells, so it cannot collide
        // with another tile.
        if (dx > 0 || dy > 0) {  //ha van legalább egy növelő lépés
            //csak az eddig nem foglalt kockahelyeknek kell üresnek lenniük
            val regix = if (aktkocka.termekid > 0) aktkocka.meretx else 1
            val regiy = if (aktkocka.termekid > 0) aktkocka.merety else 1
            for (y in 0 until ujy) for (x in 0 until ujx)
                // Only cells outside the block the tile already held (regix × regiy) are checked.
                // The tile's own cells are not empty, so checking them would block every
                // enlargement. Example: growing from 2×1 to 2×2 checks only row 1, columns 0 and
                // 1.
                if ((y >= regiy || x >= regix) && !ures(aktkocka.sor + y, aktkocka.oszlop + x)) return
        }
        //ha a fenti ellenőrzés hibátlan volt (vagy épp csökkentek), akkor megyünk tovább
        meretx = ujx
        merety = ujy
    }

    fun ok_Click() {
        try {
            val s = lista.getOrNull(kijelolt)
            // Each button view is shifted by 100 columns. Example: view 3 writes from column 201
            // (offset 200 plus the 1-based column).
            val ofszet = (f.aktgombnezet - 1) * 100 //az aktuális gombnézet oszlopeltolása

            val DB: SQLiteDatabase = adatbazis.kapcsolat()
            // The write runs in a transaction. endTransaction in finally rolls it back if
            // gombkockament throws before setTransactionSuccessful.
            DB.beginTransaction()
            try {
                // Row and column are stored 1-based, while aktkocka uses 0-based positions. With
                // no selection (kijelolt -1), type, id and id2 are saved as 0.
                gombkockament(DB, f.akthelyszin, aktkocka.sor + 1, aktkocka.oszlop + 1 + ofszet.toInt(), s?.tipus ?: 0, s?.id ?: 0, s?.id2 ?: 0, szin, meretx, merety)
                DB.setTransactionSuccessful()
            } finally {
                DB.endTransaction()
            }
            // The cache is cleared only after the commit, so the redrawn view reads the new data.
            // On an exception the dialog stays open, because the steps below are skipped.
            adatbazis.cacheurit()
            f.gombvalaszto = null
            f.gombnezetkitesz()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Composable fun felulet() {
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
                        val keres = globals.ekezetcsere(kereso).lowercase().trim()
                        // The list holds indexes into lista, not items. This keeps kijelolt and
                        // sor_Click working on the full list while the search filter is active.
                        // Both sides are accent-folded and lowercased.
                        val listafigyelo = lista.indices.filter { keres == "" || globals.ekezetcsere(lista[it].nev).lowercase().contains(keres) } //szűrt lista
                        val lallapot = rememberLazyListState()
                        LaunchedEffect(Unit) {
                            //a kijelölt sorhoz görgetem a listát
                            val aktsor = listafigyelo.indexOf(kijelolt)
                            // The scroll runs only on first composition (key Unit), and only when
                            // the selected row is past the first visible row. A value of -1 means
                            // the row is not in the filtered list.
                            if (aktsor > 0) lallapot.scrollToItem(aktsor)
                        }
                        // Each row shows the item at the mapped index, and a click passes the
                        // full-list index to sor_Click.
                        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 4.dp), state = lallapot) { //feltöltöm a listát
                            items(listafigyelo.size) { itemIndex ->
                                val i = listafigyelo[itemIndex]  //az elem indexe a teljes listában
                                val s = lista[i]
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
                            // Clicking the swatch opens the colour picker. The picker is drawn
                            // over the whole dialog further down.
                            Box(Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(5.dp)).background(szin).border(1.dp, Color.Black, RoundedCornerShape(5.dp)).nemvillanokatt { szinablak = true })
                        }
                        for (i in listOf(true, false)) parameter(i)
                    }
                }

                Row(  //alul az Ok és a Mégsem gomb
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FeketeGomb(App.szava("Ok"), true, 120) { ok_Click() }
                    // Cancel only closes the dialog. Nothing is written to the database.
                    FeketeGomb(App.szava("Mégsem"), true, 120) { f.gombvalaszto = null }
                }
            }
            if (szinablak) {
                // Accepting copies the picked colour into szin and closes the picker. Cancelling
                // leaves szin unchanged.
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
