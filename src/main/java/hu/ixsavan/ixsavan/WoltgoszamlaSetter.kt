/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's woltgoszamla
 * property.
 */
package hu.ixsavan.ixsavan

internal class WoltgoszamlaSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.woltgoszamla = it
    }
}
