/*
 * Fills the order-cancellation row with sdbtotal and penznem, followed by a piece count in
 * parentheses.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row35_1(
	private val sdbtotal: Double,
	private val penznem: String,
	private val okmotetel: Map<String?, String?>
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Rendelés stornó:")
		// The count is d's value for key "sdb" in okmotetel, formatted by ts and followed by the
		// szava "db" label.
		ujsor.oszlop2b = napizaras.sz(
			this.sdbtotal
		) + this.penznem + " (" + napizaras.ts(
			d(
				okmotetel, "sdb"
			)
		) + " " + napizaras.szava("db") + ")"
	}
}
