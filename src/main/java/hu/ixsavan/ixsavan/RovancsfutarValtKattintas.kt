/*
 * Click handler that passes its fixed index i to hazhozszallitas.rovancsfutar_valt each time it
 * runs.
 */
package hu.ixsavan.ixsavan

internal class RovancsfutarValtKattintas(
    private val hazhozszallitas: hazhozszallitas,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        hazhozszallitas.rovancsfutar_valt(i)
    }
}
