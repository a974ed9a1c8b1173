/*
 * Per-frame drawing of one table from precomputed paths, in three layers from back to front: the
 * foglalt glow, the aktiv frame, then the table shape. Each layer translates the canvas by its own
 * inset and back again, so the paths land centred and the next layer starts from the original
 * origin.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

internal class AsztalrajzRajzolas(
    private val asztal: asztal,
    private val terkep: asztalterkep,
    private val fk: Float,
    private val k: Float,
    private val m: Float,
    private val foglaltvonalak: List<Pair<Stroke, Float>>,
    private val foglaltalak: Path,
    private val keret: Path,
    private val keretvonal: Stroke,
    private val alak: Path,
    private val szaggatott: Stroke,
    private val vekony: Stroke,
) : Function1<DrawScope, Unit> {

    override fun invoke(onDrawBehind: DrawScope) {
        // Foglaltsag keret
        val foglaltecset = when (asztal.foglalt) {
            1 -> terkep.foglaltpiros
            2 -> terkep.foglaltsarga
            3 -> terkep.foglaltzold
            else -> null
        }
        if (foglaltecset != null) {
            onDrawBehind.drawContext.transform.translate(fk, fk)
            // Strokes go widest and faintest first, so narrower, more opaque ones paint over them.
            for ((vonal, alfa) in foglaltvonalak) {
                onDrawBehind.drawPath(foglaltalak, foglaltecset, alfa, vonal)
            }
            onDrawBehind.drawContext.transform.translate(-fk, -fk)
        }

        // Aktiv keret
        if (asztal.aktiv == 1) {
            onDrawBehind.drawContext.transform.translate(k, k)
            onDrawBehind.drawPath(keret, Color(0xB0752867), style = keretvonal)
            onDrawBehind.drawContext.transform.translate(-k, -k)
        }

        onDrawBehind.drawContext.transform.translate(m, m)
        // Status 2 picks asztal_piros, 3 asztal_zold, any other nonzero value asztal_kek, each
        // filled and then edged in thin black.
        if (asztal.status == 0) {
            // Kitoltetlen, szaggatott korvonal
            onDrawBehind.drawPath(alak, Color.White, style = szaggatott)
        } else {
            val ecset = when (asztal.status) {
                2 -> fruitszin.asztal_piros
                3 -> fruitszin.asztal_zold
                else -> fruitszin.asztal_kek
            }
            onDrawBehind.drawPath(alak, ecset, style = Fill)
            onDrawBehind.drawPath(alak, Color.Black, style = vekony)
        }
        onDrawBehind.drawContext.transform.translate(-m, -m)
    }
}
