/*
 * Builds the effect body for DisposableEffect, returning a KeyboardHideDisposable so the keyboard
 * is hidden when the effect is disposed.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// Megjegyzes: a billentyuzetet elrejto disposable-t adja vissza.
class KeyboardHideEffect(private val billentyuzet: SoftwareKeyboardController?) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope is not used; each call makes a new disposable.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = KeyboardHideDisposable(billentyuzet)
}
