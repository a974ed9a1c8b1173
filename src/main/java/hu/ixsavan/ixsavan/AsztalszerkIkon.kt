/*
 * Draws a type icon: the shape path for tipus is sized to the whole canvas, filled with asztal_kek
 * and outlined with a 1 dp black stroke.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class AsztalszerkIkon(
    private val tipus: Int,
) : Function1<DrawScope, Unit> {

    override fun invoke(canvas: DrawScope) {
        val p = asztalterkep.alakpath(tipus, canvas.size.width, canvas.size.height)
        canvas.drawPath(p, fruitszin.asztal_kek, style = Fill)
        canvas.drawPath(p, Color.Black, style = Stroke(width = with(canvas) { 1.dp.toPx() }))
    }
}
