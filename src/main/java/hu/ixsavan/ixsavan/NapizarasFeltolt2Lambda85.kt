/*
 * Singleton that fills the bold header of the oszlop3a2, oszlop3b2 and oszlop3c2 column set with
 * "Futár", "Összeg" and "Darab", each passed through napizarasfeltolt2szava.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal object NapizarasFeltolt2Lambda85 : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a2 = napizaras.napizarasfeltolt2szava("Futár")
        ujsor.oszlop3b2 = napizaras.napizarasfeltolt2szava("Összeg")
        ujsor.oszlop3c2 = napizaras.napizarasfeltolt2szava("Darab")
        ujsor.felkover = true
    }
}
