/*
 * Draws a filled, downward-pointing triangle in szin, with coordinates in dp multiplied by the
 * density to get pixels.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class TriangleDrawScope(private val szin: Color) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        val d = drawScope.density
        // At density 2 the base runs from 0 to 132 px at y 100, and the tip sits at (66, 128).
        val halfWidth = 33 * d
        val top = 50 * d
        val p = Path()
        p.moveTo(0f, top)
        p.lineTo(halfWidth, 64 * d)
        p.lineTo(2 * halfWidth, top)
        p.close()
        drawScope.drawPath(p, szin)
    }

}
