/*
 * Fills one indented row with the net, VAT and gross amounts, each followed by penz.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda54(private val brutto: Double, private val afa: Double, private val penz: String) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        // The net amount is derived here: brutto 1270 and afa 270 give 1000.
        ujsor.oszlop3a = napizarasfeltolt2Sz(brutto - afa) + penz
        ujsor.oszlop3b = napizarasfeltolt2Sz(afa) + penz
        ujsor.oszlop3c = napizarasfeltolt2Sz(brutto) + penz
        ujsor.margbal = 20
    }
}
