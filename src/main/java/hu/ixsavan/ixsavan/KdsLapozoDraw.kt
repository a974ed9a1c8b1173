/*
 * Draws a pager arrow triangle scaled to the canvas width, pointing left when balra is set, right
 * otherwise, with its paint chosen from the pressed state.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class KdsLapozoDraw(
    private val balra: Boolean,
    private val nyomva: MutableState<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(it: DrawScope) {
        // The shape sits on a 50-unit grid; e.g. width 100 gives e = 2, putting the tip at x 0 or
        // 100.
        val e = it.size.width / 50.0f
        val p = Path()
        if (balra) {
            p.moveTo(40f * e, 0f)
            p.lineTo(40f * e, 50f * e)
            p.lineTo(0f, 25f * e)
        } else {
            p.moveTo(10f * e, 0f)
            p.lineTo(10f * e, 50f * e)
            p.lineTo(50f * e, 25f * e)
        }
        p.close()
        val vilagos = Color(145, 75, 75)
        val sotet = Color(124, 23, 3)
        // The pressed flag goes to fruitszin.fenyes to choose the paint.
        it.drawPath(p, fruitszin.fenyes(vilagos, vilagos, sotet, sotet, nyomva.value))
    }
}
