/*
 * Builds a row labelled with b.ertek("szernev") alone, with no percentage. Its value is the shared
 * szervizz total at call time, passed through r with kerek, then sz, then penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class Napizarasfeltolt2Lambda18(private val b: FruitBeallitas, private val szervizz: Ref.DoubleRef, private val penz: String, private val kerek: Int) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = b.ertek("szernev")
		ujsor.oszlop2b = napizaras.sz(napizaras.r(kerek, szervizz.element)) + penz

	}
}
