/*
 * On invoke, passes kijelolt's current value to ok, read at call time.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.MutableState

class DropdownSelectAction(
    private val kijelolt: MutableState<Long?>,
    private val ok: (Long) -> Unit
) : () -> Unit {

    override fun invoke() {
        val selected = kijelolt.value
        // A null selection skips ok entirely.
        if (selected != null) {
            ok(selected)
        }
    }
}
