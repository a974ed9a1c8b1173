/*
 * Fills a bold, indented totals row that shows o1 with rovid and then o2 with penz in brackets.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda50(private val o1: Double, private val rovid: String, private val o2: Double, private val penz: String) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2ac = napizarasfeltolt2Szava("Összesen:")
        // o2 is used as given, with no rate multiplication here.
        ujsor.oszlop2bc = napizarasfeltolt2Sz(o1) + " " + rovid + " (" + napizarasfeltolt2Sz(o2) + penz + ")"
        ujsor.margbal = 20
        ujsor.felkover = true
    }
}
