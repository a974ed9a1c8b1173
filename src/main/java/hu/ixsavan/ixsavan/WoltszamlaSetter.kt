/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's woltszamla
 * property.
 */
package hu.ixsavan.ixsavan

internal class WoltszamlaSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.woltszamla = it
    }
}
