/*
 * Composable cell that shows the order's ugyfeladatok text in the given colour, in compact 11sp
 * type.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class HazhozszallitasFuggosor5_1_2(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // The 12sp line height keeps the three allowed lines within about 36sp of height, and an
        // ellipsis marks any text cut off after the third line.
        Text(
            text = fuggorendeles.ugyfeladatok,
            color = betu,
            fontSize = 11.sp,
            lineHeight = 12.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
