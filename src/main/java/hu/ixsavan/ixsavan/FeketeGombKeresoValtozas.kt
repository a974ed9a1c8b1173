/*
 * Turns each received string into the new value of the shared kereso state.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.MutableState

private class FeketeGombKeresoValtozas(
    private val kereso: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        kereso.value = it
    }
}
