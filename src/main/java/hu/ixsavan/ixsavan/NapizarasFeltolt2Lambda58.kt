/*
 * Writes the bold, indented header row that labels the paid, staff and combined columns, each
 * passed through napizarasfeltolt2Szava.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda58 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Szava("Fizetős")
        ujsor.oszlop3b = napizarasfeltolt2Szava("Személyzeti")
        ujsor.oszlop3c = napizarasfeltolt2Szava("Összesen")
        ujsor.felkover = true
        ujsor.margbal = 20
    }
}
