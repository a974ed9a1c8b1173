/*
 * At drag start, marks this table as the map's active table by its index.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset

internal class AsztalrajzHuzasKezdete(
    private val terkep: asztalterkep,
    private val asztal: asztal,
) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        terkep.aktivasztal = asztal.index
    }
}
