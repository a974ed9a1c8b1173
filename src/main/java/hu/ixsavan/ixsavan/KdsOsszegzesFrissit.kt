/*
 * Deferred action that fills the summary panel with the given product list.
 */
package hu.ixsavan.ixsavan

internal class KdsOsszegzesFrissit(
    private val reader: kds,
    private val osszeg: List<kdstermektype>,
) : () -> Unit {
    override fun invoke() {
        reader.osszesitespanel.feltolt(osszeg)
    }
}
