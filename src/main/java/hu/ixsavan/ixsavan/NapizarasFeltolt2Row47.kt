/*
 * Fills a bold per-currency total row with amount o and penznem.
 */
package hu.ixsavan.ixsavan

internal class StatAdminListRow14(
	private val o: Double,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		// Writes to oszlop2ac and oszlop2bc instead of the oszlop2a and oszlop2b fields used by
		// the other rows.
		ujsor.oszlop2ac = napizaras.szava("Összesen:")
		ujsor.oszlop2bc = napizaras.sz(this.o) + this.penznem
		ujsor.felkover = true
		ujsor.margbal = 20
	}
}
