/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's netpincerapi
 * property.
 */
package hu.ixsavan.ixsavan

internal class NetpincerapiSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.netpincerapi = it
    }
}
