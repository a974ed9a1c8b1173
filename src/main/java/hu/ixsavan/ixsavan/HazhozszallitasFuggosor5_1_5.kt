/*
 * Composable cell that shows the order's osszeg amount on one centred line, rounded first and then
 * formatted by globals.szamformaz.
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

internal class HazhozszallitasFuggosor5_1_5(
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
    private val betu: Color,
) {
    @Composable
    fun invoke(scope: BoxScope): Unit {
        // App.alappenznem is appended directly to the formatted number with no separator added
        // here, and a result longer than the one allowed line is clipped.
        Text(
            text = globals.szamformaz(hu.ixsavan.ixsavan.tableload.Math.Round(fuggorendeles.osszeg)) + App.alappenznem,
            modifier = Modifier.fillMaxWidth(),
            color = betu,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
