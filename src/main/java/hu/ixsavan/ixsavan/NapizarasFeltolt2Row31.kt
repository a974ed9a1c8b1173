/*
 * Fills a staff service-fee row, putting percentage v into the label and servicedijtotal plus
 * penznem into oszlop2b.
 */
package hu.ixsavan.ixsavan

internal class StatAdminListRow2(
	private val v: Double,
	private val servicedijtotal: Double,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		// The percentage is formatted by ts and joined into the label text before szava receives
		// it.
		ujsor.oszlop2a = napizaras.szava("Személyzeti szervizdíj: (" + napizaras.ts(this.v) + "%)")
		ujsor.oszlop2b = napizaras.sz(this.servicedijtotal) + this.penznem
	}
}
