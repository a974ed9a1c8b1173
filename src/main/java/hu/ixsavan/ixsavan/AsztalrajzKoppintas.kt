/*
 * Tap handler that passes the table to asztalrajzmup only outside edit mode and when no two-finger
 * gesture is flagged.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset

internal class AsztalrajzKoppintas(
    private val terkep: asztalterkep,
    private val asztal: asztal,
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        if (!terkep.szerkesztes && !terkep.terkepall.ketujjasgesztus) {
            terkep.asztalrajzmup(asztal)
        }
    }
}
