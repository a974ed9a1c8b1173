/*
 * Fills a revenue row from shared DoubleRef totals read at call time. The value subtracts only
 * service and courier fee from the bill total, not the rounding box.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda28(private val bevFizSzamla: Ref.DoubleRef, private val szervizz: Ref.DoubleRef, private val futardijtotal: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Bevétel (fizetős számla):")
		// Example: 10000 - 500 - 200 gives 9300 before sz and penz.
		ujsor.oszlop2b = napizaras.sz(bevFizSzamla.element - szervizz.element - futardijtotal.element) + penz

	}
}
