/*
 * Writes a fixed szava heading into oszlop1 and sets vonal on the row.
 */
package hu.ixsavan.ixsavan

internal object Napizarasfeltolt2Lambda13 : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = napizaras.szava("Pénzforgalmi elszámolás:")
		ujsor.vonal = true

	}
}
