/*
 * Sets the given Boolean state to false each time it is invoked.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.MutableState

private class NyitvaBezarGomb(private val nyitva: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        nyitva.value = false
    }
}
