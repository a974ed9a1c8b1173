/*
 * Implements (Boolean) -> Unit by writing each received value into the owner's foodoraszamla
 * property.
 */
package hu.ixsavan.ixsavan

internal class FoodoraszamlaSetter(private val owner: hazhozszallitas) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        owner.foodoraszamla = it
    }
}
