/*
 * Singleton that puts the "Fizettetés szerint:" subheading, passed through napizarasfeltolt2szava,
 * into oszlop1 and sets nothing else.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal object NapizarasFeltolt2Lambda77 : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizaras.napizarasfeltolt2szava("Fizettetés szerint:")
    }
}
