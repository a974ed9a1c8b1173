/*
 * Fills a lazy list with a grid of cards. Each of the sorok rows is a Row of oszlopszam
 * equal-weight cells, and each cell draws one element of lista through host.vendegkartya with
 * forras. Cells past the end of lista stay as empty boxes, so the last row keeps its column
 * widths.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// A vendegracs sorai: soronként oszlopszam darab vendégkártya.
internal class KaszinovendegVendegracsItems(private val sorok: Int, private val oszlopszam: Int, private val lista: List<kaszinovendeg.racselem>, private val host: kaszinovendeg, private val forras: Int) : (LazyListScope) -> Unit {
    override fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.items(
            count = sorok,
        ) { s ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                for (o in 0 until oszlopszam) {
                    // Row-major index: with oszlopszam = 3, row 2, column 1 gives i = 7.
                    val i = s * oszlopszam + o
                    // The first column aligns left, the last aligns right and the middle ones are
                    // centred. With oszlopszam = 1 the 0 branch matches first, so the single card
                    // aligns left.
                    val igazit = when (o) {
                        0 -> Alignment.TopStart
                        oszlopszam - 1 -> Alignment.TopEnd
                        else -> Alignment.TopCenter
                    }
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = igazit
                    ) {
                        if (i < lista.size) host.vendegkartya(lista[i], forras)
                    }
                }
            }
        }
    }
}
