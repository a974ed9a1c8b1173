/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's futardijbeall
 * property.
 */
package hu.ixsavan.ixsavan

internal class FutardijbeallSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.futardijbeall = it
    }
}
