/*
 * Stateless singleton that writes a section heading into oszlop1 and sets vonal.
 */
package hu.ixsavan.ixsavan

internal object StatAdminListRow5 : Function1<adminlisttype, Unit> {
	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = napizaras.szava("Egyéb forgalmi adatok:")
		ujsor.vonal = true
	}
}
