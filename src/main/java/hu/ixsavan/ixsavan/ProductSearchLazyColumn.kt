/*
 * Adds the product search results to a lazy list, one fixed-height row per entry of lista, in list
 * order. Each row compares its product with screen.keresokijelolt to choose the highlighted
 * background and white text. It also attaches a click handler that productSelectAction builds for
 * that product. The name fills whatever width the fixed price column leaves.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.Math

internal fun LazyListScope.ProductSearchLazyColumn(lista: List<hazhoznetpincer.nptermektipus>, screen: hazhoznetpincer) {
    // With a null key, Compose keys rows by position, so row i always shows lista[i] after the
    // list changes.
    items(lista.size, key = null, contentType = { null }) { i ->
        val nptermektipus: hazhoznetpincer.nptermektipus = lista[i]
        // Uses == equality, so if several entries equal keresokijelolt, every one of them is
        // highlighted.
        val akttermek: Boolean = screen.keresokijelolt == nptermektipus
        val betuszin: Color = if (akttermek) Color.White else Color.Black
        val nev: String = nptermektipus.termeknev
        val ara = nptermektipus.teljesar

        // The 45 dp height is fixed, so long names never grow the row, and the click modifier
        // covers the whole row.
        Box(
            modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp).nemvillanokatt(productSelectAction(screen, nptermektipus)),
            contentAlignment = Alignment.TopStart
        ) {

            // Drawn before the Row so the text paints on top; FillBounds stretches the image to
            // the row without keeping its aspect ratio.
            Image(
                painter = kepfesto(
                    if (akttermek) {
                        R.drawable.sorhatter_aktiv
                    } else {
                        R.drawable.sorhatter
                    }
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all the width left after the price; one line with an
                // ellipsis keeps it inside the 45 dp row.
                Text(
                    text = nev,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    color = betuszin,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The width is applied before the padding, so 10 dp of the 100 dp goes to end
                // padding and 90 dp is left for right-aligned text, lining up prices across rows.
                Text(
                    text = Math.ToString(ara),
                    modifier = Modifier
                        .width(100.dp)
                        .padding(end = 10.dp),
                    color = betuszin,
                    fontSize = 14.sp,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
