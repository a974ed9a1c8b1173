/*
 * Fills a per-currency VIP top-up row: the "vipfel" value is rounded by r using lekerekitesirany,
 * formatted by sz, then a space and penznemRovid.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row46(
	private val it: Map<String?, String?>,
	private val penznemRovid: String,
	private val lekerekitesirany: Int
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("+VIP feltöltés:")
		ujsor.oszlop2b = napizaras.sz(
			napizaras.r(
				this.lekerekitesirany, d(
					this.it,
					"vipfel"
				)
			)
		) + " " + this.penznemRovid
		// Keeps margbal aligned with the invoice and tip rows.
		ujsor.margbal = 20
	}
}
