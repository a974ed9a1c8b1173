/*
 * Handles a plain tap: it marks the button pressed until release or cancel, then fires aktkatt
 * once if the press was released.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class FeketeGombNyomasTap(
    private val enabled: Boolean,
    private val duplavedelem: Boolean,
    private val tartvanyomva: MutableState<Boolean>,
    private val aktkatt: State<() -> Unit>,
) {
    suspend operator fun invoke(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        // Disabled buttons leave tartvanyomva untouched.
        if (!enabled) return
        tartvanyomva.value = true
        val elengedte = scope.tryAwaitRelease()
        tartvanyomva.value = false
        if (elengedte) {
            // duplavedelem picks the egykatt wrapper instead of vedett, and a cancelled press
            // calls neither.
            if (duplavedelem) egykatt {
                aktkatt.value()
            } else vedett {
                aktkatt.value()
            }
        }
    }
}
