/*
 * Writes the bold, indented header row whose three columns label the net, VAT and gross amounts,
 * each passed through napizarasfeltolt2Szava.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda52 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Szava("Nettó")
        ujsor.oszlop3b = napizarasfeltolt2Szava("ÁFA")
        ujsor.oszlop3c = napizarasfeltolt2Szava("Bruttó")
        ujsor.felkover = true
        ujsor.margbal = 20
    }
}
