/*
 * Writes a bold header row for the VAT category, VAT and amount columns; unlike the other header
 * rows in these files, it sets no margbal.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda64 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Szava("Áfa kategória")
        ujsor.oszlop3b = napizarasfeltolt2Szava("ÁFA")
        ujsor.oszlop3c = napizarasfeltolt2Szava("Összeg")
        ujsor.felkover = true
    }
}
