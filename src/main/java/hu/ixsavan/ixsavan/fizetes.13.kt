package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.afabonttype

// This file holds part of the class fizetes: the section that lays out the invoice
// table, its header rows, the item rows, the VAT rows and the payable rows.
// Members used here that are declared in the other parts of the class:
//   private fun sz(szo: String): String
//   val fejleckep: Pair<AnnotatedString, TextAlign>
//   val fejlec2kep: Pair<AnnotatedString, TextAlign>
//   val szamlainfokep: Pair<AnnotatedString, TextAlign>
//   val lableckep: Pair<AnnotatedString, TextAlign>
//   private fun szamlaresz(resz: Pair<AnnotatedString, TextAlign>)
//   private fun RowScope.fejcella(szoveg: String, suly: Float, igazitas: TextAlign)
//   private fun elvalaszto()
class fizetes(
    private val afalist:SnapshotStateList<afabonttype>,
    private val fizetendolist:SnapshotStateList<fizetendotype>)  {

    /**
     * Being a snapshot state list, any change to the invoice rows recomposes the invoice view.
     */
    private val szamlalista= mutableStateListOf<szamlasor>()

    // számla sorainak adatstruktúrája
    class szamlasor(
        val darab:String,
        val nev:String,
        val osszeg:String,
        val modosito:Boolean)

    // a számla és az adatainak összeállítása, a megadott modifier-hez igazítva
    @Composable
    private fun szamlakep(modifier: Modifier) {
        // a számla képének összeállítása
        val scrollState= rememberScrollState()
        // The currency is read once per composition and used only in the price heading.
        val penznem= App.alappenznem.trim().toString()

        // The whole invoice scrolls as one column, so long item lists stay reachable; the padding
        // sits inside the scrolling area.
        Column(
            modifier = modifier
                .verticalScroll(scrollState)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The parts are placed in a fixed order: header blocks, item table, VAT table, payable
            // rows, then the invoice info and footer.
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
                // The price heading carries the base currency, trimmed, so the whole amount column
                // reads in that one currency.
                fejcella(sz("Ár")+" (${penznem})",1f,TextAlign.End)
            }
            // Separators are drawn between the item table, the VAT table and the payable rows,
            // even when a list is empty.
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
                    // Each item row splits the width 1:2:1 (quantity, name, amount), the same
                    // weights as the column header above, so the values line up under their
                    // headings.
                    Text(text= s.darab, modifier = Modifier.weight(1f),
                        color= Color.Black, fontSize = bmeret)
                    // Modifier rows are indented by 10 dp and set in italic, so they read as
                    // belonging to the item row above them.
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
                // The empty first header cell takes weight 2 so that the net, VAT and gross
                // headings sit over the three weight-1 number columns of the VAT rows below; the
                // widths total 5 here against 4 in the item table.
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
                    // A VAT row with no name shows an empty cell, so the row keeps its four
                    // columns and the amounts stay aligned.
                    Text(text= a.afanev?:"", modifier = Modifier.weight(2f),
                        color= Color.Black, fontSize = 16.sp)
                    // Net, VAT and gross values go through the same number formatter, so every
                    // amount in this table is shown the same way.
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
                    // The payable rows use their own 1:1.3 split, giving the amount a little more
                    // room than the label; font size and boldness come from each row, so a total
                    // line can be made to stand out.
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

}
