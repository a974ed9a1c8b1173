/*
 * Implements (String) -> Unit by storing only the digits of the received text as the owner's
 * mennyiido.
 */
package hu.ixsavan.ixsavan

internal class MennyiidoFilter(private val owner: hazhozszallitas) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // For example, "12 perc" stores "12", "-5" stores "5", and text without digits stores "".
        owner.mennyiido = it.filter { it.isDigit() }
    }
}
