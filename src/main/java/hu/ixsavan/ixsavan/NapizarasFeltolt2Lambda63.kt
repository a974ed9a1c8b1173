/*
 * Sets the staff consumption section heading in the first column and sets vonal.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda63 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizarasfeltolt2Szava("Személyzeti fogyasztás:")
        ujsor.vonal = true
    }
}
