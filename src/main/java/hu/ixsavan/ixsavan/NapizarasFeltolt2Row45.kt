/*
 * Fills a per-currency tip row: the map's "borravalo" amount passes through r with
 * lekerekitesirany, then sz, then a space and penznemRovid.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row45(
	private val it: Map<String?, String?>,
	private val penznemRovid: String,
	private val lekerekitesirany: Int
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("+Borravaló:")
		ujsor.oszlop2b = napizaras.sz(
			napizaras.r(
				this.lekerekitesirany, d(
					this.it,
					"borravalo"
				)
			)
		) + " " + this.penznemRovid
		// Same margbal as the other rows in the currency breakdown.
		ujsor.margbal = 20
	}
}
