/*
 * Composable cell that shows the order's fizetoeszkoz text in the given colour, at 13sp, centred
 * across the cell.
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

internal class HazhozszallitasFuggosor5_1_4(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // fillMaxWidth lets TextAlign.Center centre the text over the whole cell width rather than
        // just the text's own width; past two lines the text is clipped, since no overflow mode is
        // set.
        Text(
            text = fuggorendeles.fizetoeszkoz,
            modifier = Modifier.fillMaxWidth(),
            color = betu,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            maxLines = 2,
        )
    }
}
