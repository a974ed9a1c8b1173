/*
 * Fills an indented row from sor with the "borravalo" and "szervizdij" amounts and, in oszlop3c,
 * "ar" less "szervizdij", all ending in penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda80(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "borravalo"))) + penz
        ujsor.oszlop3b = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "szervizdij"))) + penz
        // Both operands go through napizarasfeltolt2r with kerek before the subtraction. If they
        // give 5000 and 500, napizarasfeltolt2sz formats 4500.
        ujsor.oszlop3c = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "ar")) - napizaras.napizarasfeltolt2r(kerek, d(sor, "szervizdij"))) + penz
        ujsor.margbal = 20
    }
}
