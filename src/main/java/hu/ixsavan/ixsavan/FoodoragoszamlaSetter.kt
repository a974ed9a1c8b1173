/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's foodoragoszamla
 * property.
 */
package hu.ixsavan.ixsavan

internal class FoodoragoszamlaSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.foodoragoszamla = it
    }
}
