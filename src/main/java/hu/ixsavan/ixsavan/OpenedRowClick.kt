/*
 * Click handler that passes its captured row to nyitottszamlak_SelectionChange on outer.
 */
package hu.ixsavan.ixsavan

class OpenedRowClick(
    private val outer: kaszinovendeg,
    private val sor: kaszinovendeg.nyitottkaszinotype
) : () -> Unit {
    override fun invoke() { outer.nyitottszamlak_SelectionChange(sor) }
}
