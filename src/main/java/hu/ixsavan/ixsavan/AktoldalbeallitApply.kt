/*
 * Hands loaded page data to the reader only if the view is still the one the data was loaded for.
 */
package hu.ixsavan.ixsavan

// aktoldalbeallit eredménye: ha közben nem váltott a nézet, alkalmazza.
class AktoldalbeallitApply(
    private val lista: List<kdsasztaltype>,
    private val reader: kds,
    private val oszl: Int,
    private val oldal: Int,
    private val adat: Map<Long, kdsasztaladat>
) : () -> Unit{
    override fun invoke() {
        // Reference identity on the list catches any replacement, even one with equal contents.
        if (lista === reader.kds_asztalrendeles && oszl == reader.oszlopok && reader.aktoldale == oldal)
            reader.oldalalkalmaz(adat)
    }
}
