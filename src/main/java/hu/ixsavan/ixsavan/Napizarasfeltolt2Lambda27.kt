/*
 * Writes a fixed szava heading into oszlop1 and sets vonal on the row.
 */
package hu.ixsavan.ixsavan

internal object Napizarasfeltolt2Lambda27 : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = napizaras.szava("Áruforgalmi elszámolás:")
		ujsor.vonal = true

	}
}
