/*
 * Fills a two-column row, with the szava label in oszlop2a and globals.username read at call time.
 */
package hu.ixsavan.ixsavan

internal object Napizarasfeltolt2Lambda12 : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = napizaras.szava("Pincér:")
		ujsor.oszlop2b = globals.username
	}
}
