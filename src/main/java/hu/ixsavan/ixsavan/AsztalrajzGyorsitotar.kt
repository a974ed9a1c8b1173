/*
 * Builds the cached drawing for one table. On each cache pass it derives insets from arany times
 * suruseg, makes shrunken shape paths and strokes, and hands them to AsztalrajzRajzolas, which
 * runs on every draw, so frames reuse them until the cache is rebuilt.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke

internal class AsztalrajzGyorsitotar(
    private val arany: Float,
    private val suruseg: Float,
    private val asztal: asztal,
    private val terkep: asztalterkep,
) : Function1<CacheDrawScope, DrawResult> {

    override fun invoke(drawWithCache: CacheDrawScope): DrawResult {
        val k = 7f * arany * suruseg      // aktiv keret szintje
        val m = 10f * arany * suruseg     // asztal kep szintje
        // Each path is shrunk by twice its inset so that, once translated by the inset, it is
        // centred: width 100 with k 7 gives an 86-wide path spanning 7 to 93.
        val keret = asztalterkep.alakpath(asztal.tipus, drawWithCache.size.width - 2f * k, drawWithCache.size.height - 2f * k)
        val alak = asztalterkep.alakpath(asztal.tipus, drawWithCache.size.width - 2f * m, drawWithCache.size.height - 2f * m)
        val keretvonal = Stroke(width = 8f * arany * suruseg)
        val szaggatott = Stroke(width = 2f * suruseg, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * suruseg, 4f * suruseg)))
        val vekony = Stroke(width = 1f * suruseg)

        // Foglaltsag keret: az asztal alakjat koveto, egyre halvanyabb, szelesedo vonalakbol
        val fv = 5f * arany * suruseg             // foglaltsag vonal alapszelessege
        // With arany 1 and suruseg 2, fv is 10 and fk is 4 + 5 = 9.
        val fk = arany * 2f * suruseg + fv / 2f   // foglaltsag alak eltolasa
        val foglaltalak = asztalterkep.alakpath(asztal.tipus, drawWithCache.size.width - 2f * fk, drawWithCache.size.height - 2f * fk)
        val foglaltvonalak = listOf(
            Stroke(width = fv * 2.2f) to 0.25f,
            Stroke(width = fv * 1.5f) to 0.45f,
            Stroke(width = fv) to 0.85f
        )

        return drawWithCache.onDrawBehind(
            AsztalrajzRajzolas(
                asztal, terkep, fk, k, m, foglaltvonalak, foglaltalak, keret, keretvonal, alak,
                szaggatott, vekony
            )
        )
    }
}
