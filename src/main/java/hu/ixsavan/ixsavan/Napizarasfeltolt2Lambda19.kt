/*
 * Fills a label/value row where the value is the current bevFizSzamlaBor box passed through sz,
 * followed by penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda19(private val bevFizSzamlaBor: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Borravaló:")
		ujsor.oszlop2b = napizaras.sz(bevFizSzamlaBor.element) + penz

	}
}
