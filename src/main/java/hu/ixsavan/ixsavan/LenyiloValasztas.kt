/*
 * Binds a selection callback to one fixed id as a no-argument action.
 */
package hu.ixsavan.ixsavan

private class LenyiloValasztas(private val valaszt: (Long) -> Unit, private val id: Long) : () -> Unit {
    override fun invoke() {
        valaszt(id)
    }
}
