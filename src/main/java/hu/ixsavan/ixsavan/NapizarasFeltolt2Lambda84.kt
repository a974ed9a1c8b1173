/*
 * Singleton that writes the bold "Forgalom futáronként:" heading into oszlop1 through
 * napizarasfeltolt2szava and sets vonal on the row.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal object NapizarasFeltolt2Lambda84 : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizaras.napizarasfeltolt2szava("Forgalom futáronként:")
        ujsor.felkover = true
        ujsor.vonal = true
    }
}
