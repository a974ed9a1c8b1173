/*
 * Fills a label/value row where the value is the current bevFizKerek box passed through sz,
 * followed by penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda16(private val bevFizKerek: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Kerekítés:")
		ujsor.oszlop2b = napizaras.sz(bevFizKerek.element) + penz

	}
}
