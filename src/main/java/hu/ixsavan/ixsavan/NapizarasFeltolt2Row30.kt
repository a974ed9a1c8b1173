/*
 * Fills a staff-consumption row: the label goes into oszlop2a, and oszlop2b gets unpaid revenue
 * minus total consumption plus penznem.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class StatAdminListRow1(
	private val bevNemfizetett: Ref.DoubleRef,
	private val fogyasztasTotal: Ref.DoubleRef,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Személyzeti fogyasztás:")
		// Both refs are read at invoke time, not at construction; for example 5000 − 1200 gives
		// 3800 before formatting.
		ujsor.oszlop2b =
			napizaras.sz(bevNemfizetett.element - fogyasztasTotal.element) + this.penznem
	}
}
