/*
 * Fills one indented row with the paid and staff amounts and their sum, each followed by penz.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda60(private val fiz: Double, private val penz: String, private val nemfiz: Double) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Sz(fiz) + penz
        ujsor.oszlop3b = napizarasfeltolt2Sz(nemfiz) + penz
        // The third column is the sum: fiz 500 and nemfiz 200 give 700.
        ujsor.oszlop3c = napizarasfeltolt2Sz(fiz + nemfiz) + penz
        ujsor.margbal = 20
    }
}
