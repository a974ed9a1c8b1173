package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The index passed to invoke must be valid for items, since each row reads items[index].
 */
class VisszatermekszerkeszetItemContent(
    private val items: List<visszatermektype>,
    private val parent: visszatermekszerkeszto
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Selection is kept on the parent as a single row index, so at most one row is
        // highlighted, and a row redraws when that index moves onto or off it.
        val kij = parent.kijelolt == index
        Box(
            modifier = Modifier.fillMaxWidth().height(50.dp).nemvillanokatt {
                ValasztasKattintas(parent, index)
            }
        ) {
            // The background image is drawn first inside the Box, so the Row drawn after it sits
            // on top; FillBounds stretches it to the full 50 dp row without keeping its aspect
            // ratio.
            Image(
                painter = kepfesto(if (kij) R.drawable.sorhatter_aktiv else R.drawable.sorhatter),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            Row(
                modifier = Modifier.fillMaxSize().padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // White text goes with the active background and black with the normal one, so
                // both name and quantity stay readable in either state.
                val szin = if (kij) Color.White else Color.Black
                // Weight 1f gives the name whatever width the fixed 80 dp quantity column and the
                // three 80 dp buttons leave over, so a long name wraps to two lines instead of
                // pushing them aside.
                Text(
                    items[index].termeknev,
                    modifier = Modifier.weight(1f),
                    color = szin, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                Text(
                    items[index].maxdarab.toString(),
                    modifier = Modifier.width(80.dp).padding(end = 10.dp),
                    color = szin, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                // Quick-add buttons that raise the quantity by a fixed step
                listOf(1, 5, 10).forEach { darab ->
                    Box(Modifier.width(80.dp).padding(3.dp)) {
                        FeketeGomb(
                            "+$darab",
                            uppercase = true,
                            0,
                            42,
                            kor = 16,
                            onClick = { MennyisegKattintas(parent, items[index], darab) }
                        )
                    }
                }
            }
        }
    }
}
