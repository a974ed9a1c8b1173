/*
 * Click handler that only sets hazhozszallitas.munkanapablak to true and never resets it.
 */
package hu.ixsavan.ixsavan

internal class MunkanapablakBeallitas(
    private val hazhozszallitas: hazhozszallitas
) : () -> Unit {
    override fun invoke() {
        hazhozszallitas.munkanapablak = true
    }
}
