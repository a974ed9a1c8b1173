/*
 * Fills the guest-count row; the Int vendegszam goes through toString rather than ts, then " db".
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row40_1(
	private val vendegszam: Int
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Vendégszám:")
		ujsor.oszlop2b = vendegszam.toString() + " " + napizaras.szava("db")
	}
}
