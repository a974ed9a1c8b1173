/*
 * Sizes every shape from the canvas, so the icon scales with the space it is drawn in.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Megjegyzes: a rendezes ikonjat rajzolja: kitoltott kor a megadott szinnel,
// 0-s tipusnal rajta feher oralap ket mutatoval.
class SortIconDraw(private val szin: Color, private val tipus: Int) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // No radius is given, so the circle fills the shorter side of the canvas, centred.
        canvas.drawCircle(color = szin)
        if (tipus == 0) {
            // Converts 2 dp to pixels with the canvas density.
            val vastag = with(canvas) { 2.dp.toPx() }
            // The ring radius is 0.32 of the shorter side, so 80 px gives 25.6 px.
            canvas.drawCircle(color = Color.White, radius = canvas.size.minDimension * 0.32f, style = Stroke(width = vastag))
            // This hand points up by 0.2 of the height.
            canvas.drawLine(color = Color.White,
                start = canvas.center,
                end = Offset(canvas.center.x, canvas.center.y - canvas.size.height * 0.2f),
                strokeWidth = vastag, cap = StrokeCap.Round)
            // This hand points right by 0.14 of the width.
            canvas.drawLine(color = Color.White,
                start = canvas.center,
                end = Offset(canvas.center.x + canvas.size.width * 0.14f, canvas.center.y),
                strokeWidth = vastag, cap = StrokeCap.Round)
        }
    }
}
