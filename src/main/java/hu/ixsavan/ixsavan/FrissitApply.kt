/*
 * Applies refreshed card data to the reader and fills the summary panel only when totals were
 * supplied.
 */
package hu.ixsavan.ixsavan

class FrissitApply(
    private val reader: kds,
    private val adat: Map<Long, kdsasztaladat>?,
    private val osszeg: List<kdstermektype>?
) : () -> Unit{
    override fun invoke() {
        reader.kartyakalkalmaz(adat)
        osszeg?.let { sor -> reader.osszesitespanel.feltolt(sor) }
    }
}
