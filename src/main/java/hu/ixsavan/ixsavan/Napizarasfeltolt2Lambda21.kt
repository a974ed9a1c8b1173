/*
 * Fills a label/value row where the value is the current vipfel box passed through sz, followed by
 * penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda21(private val vipfel: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("VIP feltöltés:")
		ujsor.oszlop2b = napizaras.sz(vipfel.element) + penz

	}
}
