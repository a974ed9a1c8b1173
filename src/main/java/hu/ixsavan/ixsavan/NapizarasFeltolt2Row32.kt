/*
 * Fills a staff-discount row from the unpaid-discount ref, which is read at invoke time, with
 * penznem appended.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class StatAdminListRow3(
	private val bevNemfizetettKedv: Ref.DoubleRef,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Személyzeti kedvezmény:")
		ujsor.oszlop2b = napizaras.sz(bevNemfizetettKedv.element) + this.penznem
	}
}
