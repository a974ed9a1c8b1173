/*
 * Stateless singleton writing the per-currency breakdown heading into oszlop1 with vonal set.
 */
package hu.ixsavan.ixsavan

internal object NapizarasFeltolt2Row42 : Function1<adminlisttype, Unit> {
	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = napizaras.szava("Pénznemenkénti bontás:")
		ujsor.vonal = true
	}
}
