/*
 * Fills the two-column oszlop2a/oszlop2b pair. The cim label goes through napizarasfeltolt2szava,
 * and the ertek amount goes through napizarasfeltolt2r with kerek, then napizarasfeltolt2sz,
 * followed by penz.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda82(
    private val cim: String,
    private val ertek: Double,
    private val penz: String,
    private val kerek: Int
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2a = napizaras.napizarasfeltolt2szava(cim)
        ujsor.oszlop2b = napizaras.napizarasfeltolt2sz(napizaras.napizarasfeltolt2r(kerek, ertek)) + penz
    }
}
