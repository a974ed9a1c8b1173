/*
 * Fills the paying-invoice row with the fizdarab count passed through ts and followed by "db"; no
 * currency.
 */
package hu.ixsavan.ixsavan

internal class StatAdminListRow8(
	private val fizdarab: Double
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Összes fizető számla:")
		ujsor.oszlop2b = napizaras.ts(this.fizdarab) + " " + napizaras.szava("db")
	}
}
