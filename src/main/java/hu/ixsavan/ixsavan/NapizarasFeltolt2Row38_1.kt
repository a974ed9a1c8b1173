/*
 * Fills the staff-invoice row with nfizdarab formatted by ts and followed by the "db" label, with
 * no currency.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row38_1(
	private val nfizdarab: Double
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Személyzeti számla:")
		ujsor.oszlop2b = napizaras.ts(this.nfizdarab) + " " + napizaras.szava("db")
	}
}
