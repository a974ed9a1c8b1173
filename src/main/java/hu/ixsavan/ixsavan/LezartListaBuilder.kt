/*
 * Fills a LazyListScope with one row per entry of hazhozszallitas.lezartlista, and each row shows
 * nine text columns sized by the matching weight in sulyok. The selected row is shared state.
 * hazhozszallitas.lezartkijelolt holds its index, a tap on a row writes that row's index there,
 * and each row compares its own index with it to choose its text and background colors. Column
 * positions index sulyok directly, so sulyok needs at least nine weights.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LezartListaBuilder(
    private val hazhozszallitas: hazhozszallitas,
    private val sulyok: List<Float>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(
        eredetijAdat: androidx.compose.foundation.lazy.LazyListScope
    ) {
        // The list is read once here, so the row count and each row's lista[index] lookup use the
        // same list instance.
        val lista =
            hazhozszallitas.lezartlista

        // An empty list produces no rows, and otherwise indices run from 0 until lista.size.
        eredetijAdat.items(
            count = lista.size,

            itemContent = { index ->

                val adat =
                    lista[index]

                val kijelolt =
                    index ==
                            hazhozszallitas.lezartkijelolt

                val szovegszin =
                    if (kijelolt) {
                        Color.White
                    } else {
                        Color.Black
                    }

                val hatterSzin =

                    if (kijelolt) {

                        // Selection is checked first, so a selected even row shows this highlight
                        // rather than the stripe.
                        Color(
                            0xFF1059FF
                        )

                    } else if (
                        index % 2 == 0
                    ) {

                        // Stripes even indices: rows 0, 2 and 4 get this shade, while rows 1, 3
                        // and 5 stay white.
                        Color(
                            0xFFEEEEEE
                        )

                    } else {

                        Color.White

                    }

                androidx.compose.foundation.layout.Row(

                    modifier =

                        androidx.compose.ui.Modifier

                            .fillMaxWidth()

                            .height(45.dp)

                            .background(
                                hatterSzin
                            )

                            .nemvillanokatt {

                                // This is the captured row index, not the column index declared
                                // further down, and writing it makes this row render as selected
                                // on the next read.
                                hazhozszallitas.lezartkijelolt = index

                            },

                    horizontalArrangement =
                        Arrangement.Start,

                    verticalAlignment =
                        Alignment.CenterVertically

                ) {

                    // Order matters here: position 5 is the combined customer name and address,
                    // position 8 is the currency, both get special alignment below, and each
                    // position n takes the weight sulyok[n].
                    val oszlopAdatok =

                        listOf(

                            adat.felvetel,

                            adat.elkuldes,

                            adat.zaras,

                            adat.elkeszitesiido,

                            // OSSZEG
                            adat.osszeg,

                            // ÜGYFÉL + CÍM

                            "${adat.ugyfelnev}\n${adat.cim}",

                            adat.futarnev,

                            adat.futardij,

                            adat.penznem

                        )

                    oszlopAdatok.forEachIndexed { index, szoveg ->

                        Text(

                            text =
                                szoveg,

                            modifier =
                                androidx.compose.ui.Modifier
                                    .weight(
                                        sulyok[index]
                                    )

                                    .padding(
                                        horizontal = 2.dp
                                    ),

                            color = szovegszin,

                            textAlign =

                                when (index) {

                                    5, 8 -> TextAlign.End

                                    else -> TextAlign.Center

                                },

                            fontSize =

                                when (index) {

                                    // With lineHeight 12sp and maxLines 2, the smaller
                                    // customer-and-address text fits both its lines inside the
                                    // 45dp row, and longer text is cut with an ellipsis.
                                    5 -> 10.sp

                                    else -> 12.sp

                                },

                            lineHeight =
                                12.sp,

                            overflow =
                                TextOverflow.Ellipsis,

                            maxLines =
                                2,

                        )

                    }

                }

            },

        )

    }
}
