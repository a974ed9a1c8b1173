/*
 * Adapts a cancel callback into a no-argument action that simply invokes it.
 */
package hu.ixsavan.ixsavan

private class FeketeGombMegsemAkcio(
    private val megsem: () -> Unit
) : () -> Unit {
    override fun invoke() {
        megsem()
    }
}
