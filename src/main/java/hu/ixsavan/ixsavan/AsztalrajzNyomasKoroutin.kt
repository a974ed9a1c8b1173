/*
 * Press handler for a table's aktiv highlight. In edit mode it selects the table and leaves it
 * highlighted after release. Otherwise it highlights only while a press lasts past 150 ms.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

internal class AsztalrajzNyomasKoroutin(
    private val terkep: asztalterkep,
    private val asztal: asztal,
) : suspend (PressGestureScope, Offset) -> Unit {

    override suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        if (terkep.szerkesztes) {
            asztal.aktiv = 1
            terkep.aktivasztal = asztal.index
            scope.tryAwaitRelease()
        } else {
            // Rovid koppintasnal nincs aktiv kiemeles, csak hosszabb nyomasnal
            val elengedte = withTimeoutOrNull(150L) {
                scope.tryAwaitRelease()
            }

            // Null means the 150 ms timeout expired before release, so the press counts as long.
            if (elengedte == null) {
                asztal.aktiv = 1
                scope.tryAwaitRelease()
                asztal.aktiv = 0
            }

        }
    }
}
