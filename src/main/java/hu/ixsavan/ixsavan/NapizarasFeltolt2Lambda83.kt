/*
 * Writes the bold "Összesen" row in the two-column layout. t is formatted with napizarasfeltolt2sz
 * and penz only, with no kerek step.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda83(
    private val t: Double,
    private val penz: String
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2a = "Összesen"
        ujsor.oszlop2b = napizaras.napizarasfeltolt2sz(t) + penz
        ujsor.felkover = true
    }
}
