/*
 * Applies a timer tick's results: swaps in the new table list when flagged and the view is
 * unchanged, then always applies the card data and the totals.
 */
package hu.ixsavan.ixsavan

class AsztalTimerTickApply(
    private val nemjo: Boolean,
    private val regi: List<kdsasztaltype>,
    private val reader: kds,
    private val oszl: Int,
    private val uj: List<kdsasztaltype>,
    private val adat: Map<Long, kdsasztaladat>?,
    private val osszeg: List<kdstermektype>?
) : () -> Unit{
    override fun invoke() {
        if (nemjo && regi === reader.kds_asztalrendeles && oszl == reader.oszlopok) {
            reader.kds_asztalrendeles = uj
            // The page count must follow the new list size before the page is refreshed.
            reader.maxoldal = kds.maxoldalszamol(uj.size, oszl)
            reader.oldalfrissit()
        }
        // Runs whether or not the list was swapped; adat may be null here.
        reader.kartyakalkalmaz(adat)
        osszeg?.let { sor -> reader.osszesitespanel.feltolt(sor) }
    }
}
