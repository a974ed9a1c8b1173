/*
 * Pointer handler for a pager button: it sets the pressed flag used by the drawing and runs the
 * current click action on tap.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal class KdsLapozoPointerInput(
    private val lathato: Boolean,
    private val nyomva: MutableState<Boolean>,
    private val aktkatt: State<() -> Unit>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // When hidden, no gestures are detected, so the button neither highlights nor clicks.
        if (!lathato) return
        scope.detectTapGestures(
            onPress = {
                nyomva.value = true
                tryAwaitRelease()
                nyomva.value = false
            },
            onTap = { egykatt { aktkatt.value.invoke() } }
        )
    }
}
