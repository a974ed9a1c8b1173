/*
 * Composable cell that shows the order's statusstr text in the given colour, at 13sp, centred
 * across the full cell width.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class HazhozszallitasFuggosor5_1_6(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // Only one line is allowed and no overflow mode is set, so a long status is cut off
        // instead of wrapping onto a second line.
        Text(
            text = fuggorendeles.statusstr,
            modifier = Modifier.fillMaxWidth(),
            color = betu,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
