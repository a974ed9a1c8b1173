package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.afabonttype

class vipfizetes {
    /**
     * The quantity and amount are ready-made strings shown as given. Only the type is interpreted.
     */
    class szamlasor(private val darab: String,private val nev: String,private val osszeg: String,private val tipus: Int) {
        fun getDarab(): String       { return darab }
        fun getNev(): String         { return nev }
        fun getOsszeg(): String      { return osszeg }
        fun getTipus(): Int          { return tipus }
    }

    private val nyelvek: szamlanyelvek
    private val szamlalista: SnapshotStateList<szamlasor>
    private val afalist: SnapshotStateList<afabonttype>
    private val fizetendolist: SnapshotStateList<fizetes.fizetendotype>

    @Composable
    private fun szamlakep(modifier: Modifier) {
        // The base currency is trimmed and shown only in the price header. Item amounts do not
        // repeat it.
        val penznem = App.alappenznem.trim()

        // Scroll comes before padding, so the 10 dp padding scrolls with the content instead of
        // staying fixed.
        Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(10.dp),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                fejcella(nyelvek.sz("Mennyiség"),1f,TextAlign.Start)
                fejcella(nyelvek.sz("Tétel"),2f,TextAlign.Start)
                fejcella("${nyelvek.sz("Ár")} ($penznem)",1f,TextAlign.End)
            }
            elvalaszto()

            // The index is needed only so the first heading gets no spacer above it.
            for ((index, sor) in szamlalista.withIndex()) {
                // The row type picks the layout: 2 is a heading, 3 is a total under a rule, and
                // every other value, 1 included, falls through to the three-column item row.
                when (sor.getTipus()) {
                    2    -> {
                        // 2: félkövér címsor, az első kivételével térközzel előtte
                        if (index > 0) Spacer(Modifier.height(18.dp))
                        // A heading ignores the quantity and amount fields and spans the full
                        // width.
                        Text(text = sor.getNev().trim(),fontSize = 14.sp,fontWeight = FontWeight.Bold,color = Color.Black,modifier = Modifier.fillMaxWidth())
                    }
                    3    -> {
                        // 3: vonal, alatta félkövér név és összeg
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.Black))
                        Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                            // A type 3 row splits the width 1:1 instead of 1:2:1, so its amount
                            // cell starts further left than item amounts. Its text still ends at
                            // the right edge.
                            Text(text = sor.getNev(),fontSize = 16.sp,fontWeight = FontWeight.Bold,color = Color.Black,modifier = Modifier.weight(1f))
                            Text(text = sor.getOsszeg(),fontSize = 16.sp,fontWeight = FontWeight.Bold,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                        }
                    }
                    else -> {
                        // 1: módosító sor kisebb, dőlt betűvel és behúzással
                        val modosito  = sor.getTipus() == 1
                        // Only type 1 gets the smaller italic, indented style. 0 or any unknown
                        // type renders as a normal item row.
                        val betu      = if (modosito) 14.sp else 16.sp
                        val stilus    = if (modosito) androidx.compose.ui.text.font.FontStyle.Italic else androidx.compose.ui.text.font.FontStyle.Normal

                        Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                            Text(text = sor.getDarab(),fontSize = betu,color = Color.Black,modifier = Modifier.weight(1f))
                            // The indent is padding inside the 2f cell, so the quantity and amount
                            // columns stay aligned with unindented rows.
                            Text(text = sor.getNev().trim(),fontSize = betu,fontStyle = stilus,color = Color.Black,modifier = Modifier.weight(2f).padding(start = if (modosito) 10.dp else 0.dp))
                            Text(text = sor.getOsszeg(),fontSize = betu,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            elvalaszto()

            // ÁFA tábla fejléce
            Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                // This empty 2f cell keeps the header aligned with the VAT rows below, which use
                // weights 2, 1, 1 and 1.
                fejcella("",2f,TextAlign.Start)
                fejcella(nyelvek.sz("Nettó"),1f,TextAlign.End)
                fejcella(nyelvek.sz("Áfa"),1f,TextAlign.End)
                fejcella(nyelvek.sz("Bruttó"),1f,TextAlign.End)
            }
            for (afasor in afalist) {
                Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                    // A null VAT name shows as an empty cell, so the row and its numbers still
                    // appear.
                    Text(text = afasor.afanev ?: "",fontSize = 16.sp,color = Color.Black,modifier = Modifier.weight(2f))
                    Text(text = globals.szamformaz(afasor.netto),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                    Text(text = globals.szamformaz(afasor.afa),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                    Text(text = globals.szamformaz(afasor.brutto),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                }
            }

            elvalaszto()

            // Fizetendő sorok
            for (fz in fizetendolist) {
                Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                    // Each payable row sets its own font size and boldness. The label and amount
                    // use weights 1 and 1.3, so the amount gets about 57% of the width.
                    Text(text = fz.fizetendonev,fontSize = fz.betumeret.sp,fontWeight = if (fz.felkover) FontWeight.Bold else FontWeight.Normal,color = Color.Black,modifier = Modifier.weight(1f))
                    Text(text = fz.fizetendoosszeg,fontSize = fz.betumeret.sp,fontWeight = if (fz.felkover) FontWeight.Bold else FontWeight.Normal,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1.3f))
                }
            }
        }
    }
}
