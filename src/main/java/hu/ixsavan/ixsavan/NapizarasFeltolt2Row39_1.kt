/*
 * Fills the pre-receipt row with elonyugta formatted by ts and the "db" label; no currency.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row39_1(
	private val elonyugta: Double
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Előnyugta:")
		ujsor.oszlop2b = napizaras.ts(this.elonyugta) + " " + napizaras.szava("db")
	}
}
