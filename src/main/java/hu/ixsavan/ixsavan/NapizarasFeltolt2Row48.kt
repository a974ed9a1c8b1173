/*
 * Builds a single label cell: the converted "hosszunev" value, then in parentheses
 * darabszamVisszakerulo formatted by ts with penznem directly appended.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row48(
	private val it: Map<String?, String?>,
	private val darabszamVisszakerulo: Double,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		// Only oszlop2a is set, and no space separates the count from penznem.
		ujsor.oszlop2a = (App.ekezetconvert(
			s(
				this.it,
				"hosszunev"
			)
		) + " (").toString() + napizaras.ts(this.darabszamVisszakerulo) + this.penznem + ")"
	}
}
