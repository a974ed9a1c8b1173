/*
 * Writes an indented row of three penz-suffixed amounts taken from sor and szerosszeg.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda75(
    private val sor: Map<String, String>,
    private val penz: String,
    private val szerosszeg: Double,
    private val kerek: Int
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "bor_osszeg"))) + penz
        ujsor.oszlop3b = napizaras.napizarasfeltolt2sz(szerosszeg) + penz
        // szerosszeg is subtracted after the napizarasfeltolt2r step. If that call gives 1000 and
        // szerosszeg is 150, napizarasfeltolt2sz receives 850.
        ujsor.oszlop3c = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, d(sor, "felutve")) - szerosszeg) + penz
        ujsor.margbal = 20
    }
}
