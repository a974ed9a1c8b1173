/*
 * Fills a label/value row where the value is the current futardijtotal box passed through sz,
 * followed by penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda15(private val futardijtotal: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Futárdíj:")
		ujsor.oszlop2b = napizaras.sz(futardijtotal.element) + penz

	}
}
