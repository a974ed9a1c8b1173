/*
 * Fills the invoice-cancellation row like NapizarasFeltolt2Row35_1, but with szdbtotal and the
 * count read from okmotetel under key "szdb".
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row36_1(
	private val szdbtotal: Double,
	private val penznem: String,
	private val okmotetel: Map<String?, String?>
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Számla stornó:")
		ujsor.oszlop2b = (napizaras.sz(this.szdbtotal) + this.penznem.toString() + " (")
			.toString() + napizaras.ts(d(this.okmotetel, "szdb")) + " " + napizaras.szava(
			"db"
		) + ")"
	}
}
