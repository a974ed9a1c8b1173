/*
 * Fills a bold adminlisttype row from the map sor: the ekezetconvert-ed "nev" goes in oszlop3a,
 * and the "tar" and "tteljes_ar" amounts go in oszlop3b and oszlop3c.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda68(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = App.ekezetconvert(s(sor, "nev"))
        // Each amount is written only when nul is false for its key. Otherwise that column keeps
        // whatever value ujsor already held.
        if (!nul(sor, "tar")) ujsor.oszlop3b = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "tar"))) + penz
        if (!nul(sor, "tteljes_ar")) ujsor.oszlop3c = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "tteljes_ar"))) + penz
        ujsor.felkover = true
    }
}
