/*
 * Writes a bold, indented three-column header row. The "Borravaló" and "Termék" labels go through
 * napizarasfeltolt2szava, while the middle label is the "szernev" setting read from b with ertek.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda73(
    private val b: FruitBeallitas
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizaras.napizarasfeltolt2szava("Borravaló")
        ujsor.oszlop3b = b.ertek("szernev")
        ujsor.oszlop3c = napizaras.napizarasfeltolt2szava("Termék")
        ujsor.felkover = true
        ujsor.margbal = 20
    }
}
