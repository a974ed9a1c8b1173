/*
 * Labels a totals row in the first column only.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda61 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizarasfeltolt2Szava("Összesen:")
    }
}
