/*
 * Adapts the ok callback into a () -> Unit object forwarding each call.
 */
package hu.ixsavan.ixsavan

internal class InputboxOkAction(private val ok: () -> Unit) : () -> Unit {
    override fun invoke() = ok()
}
