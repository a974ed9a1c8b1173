/*
 * Builds a rounded-rectangle outline with 5 dp corners whose bottom edge carries a row of notches
 * curving up into the shape. The path runs clockwise from the top-left, and the notch run starts
 * allminusz dp left of the bottom-right corner.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * allminusz is in dp; it is multiplied by density wherever it is used.
 */
class hullamosalak(private val allminusz: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val g = 5f * density.density
        val gg = g * 2f
        val wi = size.width
        val he = size.height
        val p = Path()
        p.moveTo(0f, g)
        p.arcTo(Rect(0f, 0f, gg, gg), 180f, 90f, false)
        p.lineTo(wi-g, 0f)
        p.arcTo(Rect(wi-gg, 0f, wi, gg), 270f, 90f, false)
        p.lineTo(wi, he-g)
        p.arcTo(Rect(wi-gg, he-gg, wi, he), 0f, 90f, false)
        val kezd = wi-g-allminusz*density.density
        p.lineTo(kezd, he)
        // Each notch takes 15 dp, so width 100 dp with allminusz 20 gives kezd 75 dp and 5
        // notches; a negative span gives none.
        for (i in 0 until ((wi-g-allminusz*density.density)/(density.density*15f)).toInt()) {
            val jobb = kezd-i*15f*density.density
            // Half-ellipse 10 dp wide and 5 dp deep: from angle 0 sweeping -180 it bulges upward,
            // then a 5 dp flat gap follows.
            p.arcTo(Rect(jobb-10f*density.density, he-g, jobb, he+g), 0f, -180f, false)
            p.lineTo(jobb-density.density*15f, he)
        }
        p.lineTo(g, he)
        p.arcTo(Rect(0f, he-gg, gg, he), 90f, 90f, false)
        p.close()
        return Outline.Generic(p)
    }
}
