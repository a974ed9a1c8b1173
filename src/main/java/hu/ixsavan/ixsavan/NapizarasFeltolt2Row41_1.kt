/*
 * Fills the row for products on tables with nyasztal formatted by sz and penznem appended
 * directly.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row41_1(
	private val nyasztal: Double,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Asztalon lévő termékek:")
		ujsor.oszlop2b = napizaras.sz(this.nyasztal) + this.penznem
	}
}
