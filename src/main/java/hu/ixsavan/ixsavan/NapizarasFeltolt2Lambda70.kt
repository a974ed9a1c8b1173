/*
 * Builds the bold "Összesen:" row from the totals k and t, formatted with napizarasfeltolt2sz and
 * penz. Unlike the item rows, it applies no napizarasfeltolt2r step with kerek.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda70(
    private val k: Double,
    private val penz: String,
    private val t: Double
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = "Összesen:"
        ujsor.felkover = true
        ujsor.oszlop3b = napizaras.napizarasfeltolt2sz(k) + penz
        ujsor.oszlop3c = napizaras.napizarasfeltolt2sz(t) + penz
    }
}
