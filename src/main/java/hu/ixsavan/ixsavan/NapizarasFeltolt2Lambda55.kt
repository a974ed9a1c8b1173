/*
 * Labels a totals row in the first column and sets no other field.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda55 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizarasfeltolt2Szava("Összesen:")
    }
}
