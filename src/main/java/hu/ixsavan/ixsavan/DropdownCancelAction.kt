/*
 * Forwards each invocation to the wrapped megsem callback, so it can serve as a () -> Unit.
 */
package hu.ixsavan.ixsavan

class DropdownCancelAction(private val megsem: () -> Unit) : () -> Unit {
    override fun invoke() {
        megsem()
    }
}
