/*
 * Fills a label/value row from the shared kifizetesek box, read when invoke runs.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda20(private val kifizetesek: Ref.DoubleRef, private val penz: String) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Kifizetések:")
		// Negated before sz, so a total of 1500 reaches sz as -1500.
		ujsor.oszlop2b = napizaras.sz(-1 * kifizetesek.element) + penz

	}
}
