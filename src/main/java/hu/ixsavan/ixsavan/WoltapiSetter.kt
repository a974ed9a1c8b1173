/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's woltapi property.
 */
package hu.ixsavan.ixsavan

internal class WoltapiSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.woltapi = it
    }
}
