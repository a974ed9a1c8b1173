/*
 * Fills one staff-consumption row with the converted afa_nev of sor, then aktszemafa and
 * aktszemossz, each followed by penz; it sets neither margbal nor felkover.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda65(private val sor: Map<String, String>, private val aktszemafa: Double, private val penz: String, private val aktszemossz: Double) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = App.ekezetconvert(sor.s("afa_nev"))
        ujsor.oszlop3b = napizarasfeltolt2Sz(aktszemafa) + penz
        ujsor.oszlop3c = napizarasfeltolt2Sz(aktszemossz) + penz
    }
}
