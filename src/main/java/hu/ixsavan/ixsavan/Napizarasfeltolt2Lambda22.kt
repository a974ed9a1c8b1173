/*
 * Fills a label/value row from the shared bevFizSzamlaVip box, read at call time.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda22(private val bevFizSzamlaVip: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("VIP fizetés:")
		// Negated before sz, so 800 reaches sz as -800.
		ujsor.oszlop2b = napizaras.sz(-1 * bevFizSzamlaVip.element) + penz

	}
}
