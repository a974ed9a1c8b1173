/*
 * Writes a bold header row that labels the staff, discounted and full-price columns, each passed
 * through napizarasfeltolt2Szava.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda67 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Szava("Személyzet")
        ujsor.oszlop3b = napizarasfeltolt2Szava("Kedvezményes")
        ujsor.oszlop3c = napizarasfeltolt2Szava("Teljes ár")
        ujsor.felkover = true
    }
}
