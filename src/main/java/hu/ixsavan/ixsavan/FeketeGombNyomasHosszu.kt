/*
 * Handles a press that auto-repeats its click while held. tartvanyomva tracks the pressed state, a
 * coroutine launched in hatokor fires aktkatt repeatedly, and a quick release fires it once
 * instead.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FeketeGombNyomasHosszu(
    private val enabled: Boolean,
    private val hatokor: CoroutineScope,
    private val tartvanyomva: MutableState<Boolean>,
    private val aktkatt: State<() -> Unit>,
) {
    suspend operator fun invoke(
        pressScope: PressGestureScope,
        offset: Offset,
    ) {
        if (!enabled) return
        tartvanyomva.value = true
        var voltclick = false
        // While held, the click repeats, getting faster by 20 ms per step
        val ismetles = hatokor.launch {
            var ismetlkezd = 150L
            delay(ismetlkezd)
            while (true) {
                // The gaps run 130, 110, and so on down to 30 ms, then stay at 30, since 30 − 20
                // is not above 10.
                if (ismetlkezd - 20L > 10L) ismetlkezd -= 20L
                voltclick = true
                vedett {
                    aktkatt.value()
                }
                delay(ismetlkezd)
            }
        }
        val elengedte = pressScope.tryAwaitRelease()
        ismetles.cancel()
        tartvanyomva.value = false
        // A release fires one click only if no repeat ran, so a held press isn't counted twice,
        // and a cancelled gesture fires nothing.
        if (!voltclick && elengedte) vedett {
            aktkatt.value()
        }
    }
}
