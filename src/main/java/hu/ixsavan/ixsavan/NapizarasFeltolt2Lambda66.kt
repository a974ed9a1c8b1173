/*
 * Fills the bold staff totals row with a and o, each followed by penz.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda66(private val a: Double, private val penz: String, private val o: Double) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        // This label is assigned as it stands, not passed through napizarasfeltolt2Szava.
        ujsor.oszlop3a = "Összesen:"
        ujsor.felkover = true
        ujsor.oszlop3b = napizarasfeltolt2Sz(a) + penz
        ujsor.oszlop3c = napizarasfeltolt2Sz(o) + penz
    }
}
