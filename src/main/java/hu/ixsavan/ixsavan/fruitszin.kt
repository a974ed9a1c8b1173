/*
 * Defines shared colours and brushes in one object, whose vals are built once on first access, top
 * to bottom. Most button brushes come from fenyes, which gives four colour stops with a
 * near-instant step at the middle: a lighter upper half over a darker lower half. Each FeketeGomb
 * pair built with fenyes uses the same four colours in both members, and the two members run in
 * opposite directions. The asztal brushes repeat the same four-stop shape inline, with the step at
 * 0.49, and run top to bottom.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object fruitszin {
    val zold = Color(0xFF109A48)
    val piros = Color(0xFFE32029)
    val sotetszurke = Color(0xFF333333)
    val menuszurke = Color(0xFFCBCCCC)
    val panelszurke = Color(0xFFC5C5C5)
    val halvanyszurke = Color(0xFFD5D5D5)
    /**
     * These two-stop gradients are built directly rather than through fenyes, and the two members
     * use different colours, not a flipped pair.
     */
    val FeketeGombSzurke1 = Brush.verticalGradient(
        listOf(Color(226, 226, 226), Color(153, 153, 153))
    )
    val FeketeGombSzurke2 = Brush.verticalGradient(
        listOf(Color(49, 49, 49), Color(173, 173, 153))
    )
    val FeketeGombSzurkeBetu = Color(204, 204, 204)

    // Glossy four-stop gradient; when fordit is set the gradient runs bottom to top
    fun fenyes(
        c1: Color,
        c2: Color,
        c3: Color,
        c4: Color,
        fordit: Boolean
    ): Brush {
        // The 0.499 and 0.5 stops sit so close that c2 switches to c3 almost at once, which makes
        // the halfway edge look sharp.
        val megallok = arrayOf<Pair<Float, Color>>(
            0.0f to  c1,
            0.499f to  c2,
            0.5f to c3,
            1.0f to c4
        )
        // With fordit, startY is infinity and endY is 0, so the gradient starts at the bottom of
        // the drawn area and c1 lands at the bottom.
        return when (fordit) {
            false -> Brush.verticalGradient(*megallok)
            else -> Brush.verticalGradient(
                *megallok,
                startY = Float.POSITIVE_INFINITY,
                endY = 0.0f
            )
        }
    }


    val FeketeGombBrush1 = fenyes(
        Color(123, 123, 123),
        Color(88, 88, 88),
        Color(50, 50, 50),
        Color(50, 50, 50),
        false
    )
    val FeketeGombBrush2 = fenyes(
        Color(123, 123, 123),
        Color(88, 88, 88),
        Color(50, 50, 50),
        Color(50, 50, 50),
        true
    )
    /**
     * The disabled look exists only in the top-to-bottom form, with no reversed counterpart.
     */
    val FeketeGombDisabled = fenyes(
        Color(182, 180, 180),
        Color(146, 142, 143),
        Color(131, 127, 127),
        Color(129, 125, 125),
        false
    )
    /**
     * Unlike the other fenyes pairs, here the member ending in 1 is the reversed one and the
     * member ending in 2 runs top to bottom.
     */
    val FeketeGombAktiv1 = fenyes(
        Color(124, 169, 255),
        Color(1, 81, 254),
        Color(20, 57, 137),
        Color(5, 43, 108),
        true
    )
    val FeketeGombAktiv2 = fenyes(
        Color(124, 169, 255),
        Color(1, 81, 254),
        Color(20, 57, 137),
        Color(5, 43, 108),
        false
    )
    val FeketeGombPiros1 = fenyes(
        Color(254, 122, 156),
        Color(205, 8, 60),
        Color(142, 19, 52),
        Color(112, 9, 36),
        false
    )
    val FeketeGombPiros2 = fenyes(
        Color(254, 122, 156),
        Color(205, 8, 60),
        Color(142, 19, 52),
        Color(112, 9, 36),
        true
    )
    val FeketeGombKek1 = fenyes(
        Color(0, 157, 224),
        Color(0, 140, 180),
        Color(0, 19, 142),
        Color(0, 9, 112),
        false
    )
    val FeketeGombKek2 = fenyes(
        Color(0, 157, 224),
        Color(0, 140, 180),
        Color(0, 19, 142),
        Color(0, 9, 112),
        true
    )
    val FeketeGombZold1 = fenyes(
        Color(122, 254, 156),
        Color(8, 205, 60),
        Color(19, 142, 52),
        Color(9, 112, 36),
        false
    )
    val FeketeGombZold2 = fenyes(
        Color(122, 254, 156),
        Color(8, 205, 60),
        Color(19, 142, 52),
        Color(9, 112, 36),
        true
    )
    /**
     * Same glossy shape as fenyes, but the step sits at 0.49 instead of 0.499, and no reversed
     * form is defined.
     */
    val asztal_kek = Brush.verticalGradient(
        0.0f to  Color(120, 163, 253),
        0.49f to  Color(47, 69, 188),
        0.5f to Color(19, 57, 139),
        1.0f to Color(12, 46, 109)
    )
    val asztal_piros = Brush.verticalGradient(
        0.0f to  Color(255, 165, 123),
        0.49f to  Color(187, 67, 12),
        0.5f to Color(140, 57, 19),
        1.0f to Color(113, 42, 10)
    )
    val asztal_zold = Brush.verticalGradient(
        0.0f to  Color(120, 253, 163),
        0.49f to  Color(47, 188, 69),
        0.5f to Color(19, 139, 57),
        1.0f to Color(12, 109, 46)
    )

}
