/*
 * Builds the summary row. It combines six shared DoubleRef totals read at call time, adding the
 * tip and VIP top-up while subtracting VIP payments, payouts and room charges, and sets felkover.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda24(
	private val bevFizSzamla: Ref.DoubleRef,
	private val bevFizSzamlaVip: Ref.DoubleRef,
	private val bevFizSzamlaBor: Ref.DoubleRef,
	private val kifizetesek: Ref.DoubleRef,
	private val vipfel: Ref.DoubleRef,
	private val bevFizSzamlaHotel: Ref.DoubleRef,
	private val penz: String
) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Összes bevétel:")
		// Example: 10000 - 1000 + 500 - 300 + 2000 - 700 = 10500, which is passed to sz before
		// penz.
		ujsor.oszlop2b = napizaras.sz(bevFizSzamla.element - bevFizSzamlaVip.element + bevFizSzamlaBor.element - kifizetesek.element + vipfel.element - bevFizSzamlaHotel.element) + penz
		ujsor.felkover = true
	}
}
