/*
 * Composable cell that shows the order's felvetel text in the given colour, at 13sp with a 14sp
 * line height.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class HazhozszallitasFuggosor5_1_1(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // No overflow mode is set, so text beyond two lines is clipped rather than ended with an
        // ellipsis.
        Text(
            text = fuggorendeles.felvetel,
            color = betu,
            fontSize = 13.sp,
            lineHeight = 14.sp,
            maxLines = 2,
        )
    }
}
