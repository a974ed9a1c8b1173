/*
 * Formats a Color as rounded 0–255 "red,green,blue" text, such as "255,128,0", and ignores alpha.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color

object SzinRgbSzoveg: (Color) -> CharSequence { override fun invoke(szin: Color) = "${Math.round(szin.red * 255.0f)},${Math.round(szin.green * 255.0f)},${Math.round(szin.blue * 255.0f)}" } // SzinRgbSzoveg
