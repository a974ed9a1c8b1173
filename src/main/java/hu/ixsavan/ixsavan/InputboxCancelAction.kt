/*
 * Adapts the megsem callback into a () -> Unit object forwarding each call.
 */
package hu.ixsavan.ixsavan

internal class InputboxCancelAction(private val megsem: () -> Unit) : () -> Unit {
    override fun invoke() = megsem()
}
