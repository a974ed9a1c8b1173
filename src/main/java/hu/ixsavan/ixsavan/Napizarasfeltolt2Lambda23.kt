/*
 * Fills a label/value row from the shared bevFizSzamlaHotel box, read when invoke runs.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda23(private val bevFizSzamlaHotel: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Szoba felütés:")
		// Negated before sz, so a total of 700 reaches sz as -700.
		ujsor.oszlop2b = napizaras.sz(-1 * bevFizSzamlaHotel.element) + penz

	}
}
