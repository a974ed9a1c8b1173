/*
 * Copies the szurofejlec of the napizarasparam given at construction into the row's oszlop1.
 */
package hu.ixsavan.ixsavan

internal class Napizarasfeltolt2Lambda11(private val param: napizarasparam) : Function1<adminlisttype, Unit> {
	override operator fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop1 = param.szurofejlec
	}
}
