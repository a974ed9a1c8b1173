/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's netpincerdirekt
 * property.
 */
package hu.ixsavan.ixsavan

internal class NetpincerdirektSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.netpincerdirekt = it
    }
}
