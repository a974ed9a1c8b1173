/*
 * Shows the payments as a scrolling list, one row per entry: the payment type's name, which may
 * carry the invoice label, and the converted, formatted amount in the base currency. The label
 * decision also sets the text size, and both texts in a row share one size.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Foreign part of the payment screen, left out of the build: a payment list built on another
// program's payment-type flags (App.szamlahasznos…, elem.tipus, globals.forint_atvalt, flippos,
// kpgombhospx). The real osszegpanel and zaszlosor stand in fizetes.kt.
class fizetes {
    @Composable
    private fun osszegpanel() {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The row index is ignored; each row depends only on its entry and the App flags.
                itemsIndexed(fizeteslist.toList()) { _, elem ->
                    val szamla = App.szamlahasznos && App.szamlacimke_megjelenit &&
                            (App.kphasznos && (elem.tipus.kp==0 || App.kpszamla)) &&
                            (App.bankkartyahasznos && (elem.tipus.bankkartya==0 || App.bankkartyaszamla)) &&
                            (App.szepkartyahasznos && (elem.tipus.szepkartya==0 || App.szepkartyaszamla)) &&
                            (App.egyebkartyahasznos && (elem.tipus.egyebkartya==0 || App.egyebkartyaszamla)) &&
                            (App.akciocsekkhasznos && (elem.tipus.akciocsekk==0 || App.akciocsekkszamla)) &&
                            (App.vendeglatojegyhasznos && (elem.tipus.vendeglato==0 || App.vendeglatojegyszamla)) &&
                            (App.otpszepkartyahasznos && (elem.tipus.otpszep==0 || App.otpszepkartyaszamla)) &&
                            (App.mkboersepkartyahasznos && (elem.tipus.boersepkartya==0 || App.mkboersepkartyaszamla)) &&
                            (App.sodexoszepkartyahasznos && (elem.tipus.sodexoszep==0 || App.sodexoszepkartyaszamla)) &&
                            (App.erzsebetutalvanyhasznos && (elem.tipus.erzsebetutalvany==0 || App.erzsebetutalvanyszamla)) &&
                            (App.wellnesssessthasznos && (elem.tipus.wellnesspass==0 || App.wellnesssessszamla))
                    // szamla is true only when every payment method's hasznos flag is on and, for
                    // each method, the entry's count for it is 0 or that method's szamla flag is
                    // on. For example, if kp is nonzero and App.kpszamla is off, there is no
                    // label. One hasznos flag switched off removes the label from every row.
                    val szamlacimkeszoveg = if (szamla) "(" + App.szamlacimke + ")" else ""
                    // A label placed after the name is joined with a space and one placed before
                    // it is not. With no label and szamlacimke_utanki set, the name ends in a
                    // trailing space.
                    val megnevezes = if (App.szamlacimke_utanki) elem.tipus.megnevezes + " " +  szamlacimkeszoveg else szamlacimkeszoveg + elem.tipus.megnevezes
                    // The amount goes through forint_atvalt, then szamformaz, and App.alappenznem
                    // is appended with no separator.
                    val sor= Pair(megnevezes + "", globals.szamformaz(globals.forint_atvalt(elem.ft)) + App.alappenznem )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The size grows with the measure for the flippos state and shrinks as
                        // tetelhossz grows. For example, 60*180/90 gives 120.
                        val fontmeret = if (flippos==2) (kpgombhospx*180/tetelhossz)
                                        else (kpgombhospy*120/tetelhossz)
                        // Labelled rows use half size, so 120 becomes 60 sp.
                        val fontmeretszazalek = if (szamla) 50 else 100
                        // Weights of 1.3 to 1 give the name about 57% of the row width. The amount
                        // takes the rest, aligned to the end.
                        Text(text = sor.first, modifier = Modifier.weight(1.3f), color = Color(0xFF333399), fontSize = (fontmeret*fontmeretszazalek/100).sp, fontWeight = FontWeight.Bold)
                        Text(text = sor.second, modifier = Modifier.weight(1f), color = Color(0xFF333399), fontSize = (fontmeret*fontmeretszazalek/100).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    }
                }
            }
    }
    /**
     * The value sits 10 above fizetestipusoksorszam, so 5 gives 15.
     */
    private val osszegkedvgomb = fizetestipusoksorszam + 10
}
