/*
 * Builds one row from a single record map. The label joins b.ertek("szernev") with the record's
 * afaertek, and the value is szervizosszeg passed through r with kerek, then sz.
 */
package hu.ixsavan.ixsavan

internal class Napizarasfeltolt2Lambda17(private val b: FruitBeallitas, private val sor: Map<String,String>, private val penz: String, private val kerek: Int) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		// If afaertek is "27", the label ends in " (27%)".
		ujsor.oszlop2a = b.ertek("szernev") + " (" + s(sor,"afaertek") + "%)"
		ujsor.oszlop2b = napizaras.sz(napizaras.r(kerek, d(sor, "szervizosszeg"))) + penz

	}
}
