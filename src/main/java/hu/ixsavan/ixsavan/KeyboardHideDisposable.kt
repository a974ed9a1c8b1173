/*
 * Hides the software keyboard when a Compose disposable effect leaves composition.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

// Megjegyzes: megszuneskor elrejti a billentyuzetet.
class KeyboardHideDisposable(private val billentyuzet: SoftwareKeyboardController?) : DisposableEffectResult {
    /**
     * A null controller makes this a no-op.
     */
    override fun dispose() { billentyuzet?.hide() }
}
