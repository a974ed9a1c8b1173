/*
 * Composable cell that shows the order's megjegyzes note in the given colour, at 11sp and
 * left-aligned.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class HazhozszallitasFuggosor5_1_7(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // This uses the same compact style as the ugyfeladatok cell: a 12sp line height, at most
        // three lines, and an ellipsis after the third line.
        Text(
            text = fuggorendeles.megjegyzes,
            color = betu,
            fontSize = 11.sp,
            lineHeight = 12.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
