/*
 * Fills a label/value row. The value is derived from four shared DoubleRef boxes, read when invoke
 * runs rather than at construction, so it reflects their totals at that moment.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda14(private val bevFizSzamla: Ref.DoubleRef, private val szervizz: Ref.DoubleRef, private val bevFizKerek: Ref.DoubleRef, private val futardijtotal: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Bevétel (fizetős számla):")
		// Example: 10000 - 500 - 3 - 200 gives 9297, which is passed to sz before penz is
		// appended.
		ujsor.oszlop2b = napizaras.sz(bevFizSzamla.element - szervizz.element - bevFizKerek.element - futardijtotal.element) + penz

	}
}
