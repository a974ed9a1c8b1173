/*
 * Fills the bold total-revenue row from six Ref.DoubleRef values that are read when the row is
 * invoked.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class StatAdminListRow4(
	private val bevFizetett: Ref.DoubleRef,
	private val fogyasztasTotal: Ref.DoubleRef,
	private val servicedijtotal: Ref.DoubleRef,
	private val bevFizetettKedv: Ref.DoubleRef,
	private val bevNemfizetett: Ref.DoubleRef,
	private val bevNemfizettetKedv: Ref.DoubleRef,
	private val penznem: String
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Összes bevétel:")
		// Paid revenue loses consumption and service fee, and then both discounts and unpaid
		// revenue are added; for example 10000 − 1000 − 500 + 200 + 300 + 100 = 9100.
		ujsor.oszlop2b =
			napizaras.sz(
				(this.bevFizetett.element - this.fogyasztasTotal.element) -
						this.servicedijtotal.element + this.bevFizetettKedv.element + this.bevNemfizetett.element + this.bevNemfizettetKedv.element
			) + this.penznem
		// Bold, like the StatAdminListRow14 total row.
		ujsor.felkover = true
	}
}
