/*
 * Fills a row indented by margbal 20 from sor, with "afa_nev" after three spaces in oszlop3a and
 * the "ar" and "teljes_ar" amounts in oszlop3b and oszlop3c. Each amount passes through
 * napizarasfeltolt2r with kerek, then napizarasfeltolt2sz, and ends in penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda69(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = "   " + App.ekezetconvert(s(sor, "afa_nev"))
        if (!nul(sor, "ar")) ujsor.oszlop3b = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "ar"))) + penz
        if (!nul(sor, "teljes_ar")) ujsor.oszlop3c = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "teljes_ar"))) + penz
        ujsor.margbal = 20
    }
}
