/*
 * Forwards a header tap through egykatt to outer.wdw.Kds_FejlecClicked, ignoring where the tap
 * landed and passing the fixed point (szelesseg − 20·d, 25·d).
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset

internal class KdsAsztalFejlecKlikk(private val outer: kds_asztal, private val d: Float) :
    Function1<Offset, Unit> {
    override operator fun invoke(it: Offset) {
        egykatt {
            outer.wdw.Kds_FejlecClicked(
                outer,
                Offset(outer.szelesseg - 20 * d, 25 * d)
            )
        }
    }
}
