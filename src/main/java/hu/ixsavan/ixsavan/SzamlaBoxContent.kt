/*
 * Lays out a bill-like document from a szamlakeptype value as one vertically scrollable Compose
 * column. The sections come in a fixed order: two header blocks, a three-column item table, a
 * four-column summary table, the fizetendok lines, then szamlainfo, lablec and an optional
 * fizetoeszkozok line. Text cells, header labels, section blocks and divider lines are drawn by
 * helper composables on the admin screen. This class chooses their order, column weights and
 * alignment, so header rows and data rows line up because they share the same weights.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the data to show and the screen that supplies the drawing helpers. Its only state is the
 * scroll state remembered during composition.
 */
class SzamlaBoxContent(
    private val kep: szamlakeptype,
    private val screen: admin
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        val gorgeto = rememberScrollState()
        // Keyed on kep, so the column jumps back to the top when a different kep is passed in.
        // Recompositions with an equal kep keep the current scroll position.
        LaunchedEffect(kep) { gorgeto.scrollTo(0) }
        Column(
            modifier= Modifier
                .fillMaxSize()
                .verticalScroll(gorgeto)
                .padding(horizontal= 20.dp, vertical= 10.dp),
            content= {
                screen.szamlaresz(kep.fejlec)
                screen.szamlaresz(kep.fejlec2)
                Row(
                    modifier= Modifier
                        .fillMaxWidth()
                        .padding(vertical= 5.dp),
                    content= {
                        with(screen) {
                            // The weights 1, 2 and 1 match the item rows below, so each column
                            // takes 1/4, 2/4 and 1/4 of the row width, and headers sit above their
                            // cells.
                            fejlecszoveg(App.szava("Mennyiség"), 1.0f, TextAlign.Start)
                            fejlecszoveg(App.szava("Tétel"), 2.0f, TextAlign.Start)
                            val alappenznem = App.alappenznem
                            // The base currency is trimmed before it goes into the brackets, so
                            // any padding around it does not widen the label.
                            fejlecszoveg(App.szava("Ár") + " (" + alappenznem.trim() + ")", 1.0f, TextAlign.End)
                        }
                    }
                )
                screen.szamlavonal()
                for (t in kep.tetelek) {
                    // Each item entry is read at indices 0, 1 and 2, so every entry must have at
                    // least three elements. Any elements past index 2 are not shown.
                    Row(
                        modifier= Modifier.fillMaxWidth(),
                        content= {
                            with(screen) {
                                szamlacella(t[0], 1.0f, TextAlign.Start)
                                szamlacella(t[1], 2.0f, TextAlign.Start)
                                szamlacella(t[2], 1.0f, TextAlign.End)
                            }
                        }
                    )
                }
                screen.szamlavonal()
                Row(
                    modifier= Modifier
                        .fillMaxWidth()
                        .padding(vertical= 5.dp),
                    content= {
                        with(screen) {
                            // The blank first header keeps the 2:1:1:1 weights of the rows below,
                            // so the three labels sit over their columns, each 1/5 of the width.
                            fejlecszoveg("", 2.0f, TextAlign.Start)
                            fejlecszoveg(App.szava("Nettó"), 1.0f, TextAlign.Start)
                            fejlecszoveg(App.szava("Áfa"), 1.0f, TextAlign.Center)
                            fejlecszoveg(App.szava("Bruttó"), 1.0f, TextAlign.End)
                        }
                    }
                )
                for (a in kep.afak) {
                    Row(
                        modifier= Modifier.fillMaxWidth(),
                        content= {
                            with(screen) {
                                // Each summary entry is read at indices 0 to 3, one cell per
                                // weighted column.
                                szamlacella(a[0], 2.0f, TextAlign.Start)
                                szamlacella(a[1], 1.0f, TextAlign.Start)
                                szamlacella(a[2], 1.0f, TextAlign.Center)
                                szamlacella(a[3], 1.0f, TextAlign.End)
                            }
                        }
                    )
                }
                screen.szamlavonal()
                for (f in kep.fizetendok) {
                    // The name gets weight 1.0 and the amount 1.3, so the name takes about 1/2.3,
                    // or roughly 43%, of the row. The name is kept to a single unwrapped line,
                    // while the amount may wrap. Both texts use the same size and boldness from f.
                    Row(
                        modifier= Modifier.fillMaxWidth(),
                        content= {
                            val nev = f.nev
                            val sp = f.meret.sp
                            val weight =  if (f.felkover) FontWeight.Bold else FontWeight.Normal
                            Text(
                                text= nev,
                                modifier= Modifier.weight(1.0f),
                                color= Color.Black,
                                fontSize= sp,
                                fontWeight= weight,
                                softWrap= false,
                                maxLines= 1
                            )
                            val osszeg = f.osszeg
                            val sp2 = f.meret.sp
                            val weight2 =  if (f.felkover) FontWeight.Bold else FontWeight.Normal
                            val end = TextAlign.End
                            Text(
                                text= osszeg,
                                modifier= Modifier.weight(1.3f),
                                color= Color.Black,
                                fontSize= sp2,
                                fontWeight= weight2,
                                textAlign= end
                            )
                        }
                    )
                }
                Spacer(modifier= Modifier.height(5.dp))
                screen.szamlaresz(kep.szamlainfo)
                screen.szamlaresz(kep.lablec)
                if (kep.fizetoeszkozok != "") {
                    // Shown only when fizetoeszkozok is non-empty, at a fixed 13 sp rather than a
                    // size taken from the data.
                    Text(
                        text= kep.fizetoeszkozok,
                        modifier= Modifier.fillMaxWidth(),
                        color= Color.Black,
                        fontSize= 13.sp
                    )
                }
            }
        )
    }
}
