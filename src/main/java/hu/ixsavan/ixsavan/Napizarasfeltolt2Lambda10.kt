/*
 * Fills oszlop1 of the row with napizaras.szava applied to a fixed notice text.
 */
package hu.ixsavan.ixsavan

internal object Napizarasfeltolt2Lambda10 : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = napizaras.szava("A munkanap még nincs zárva, az adatok változhatnak!")
	}
}
