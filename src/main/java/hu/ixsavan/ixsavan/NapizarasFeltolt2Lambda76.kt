/*
 * Singleton that writes the "Forgalom személyenként:" heading into oszlop1 via
 * napizarasfeltolt2szava and sets vonal on the row.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal object NapizarasFeltolt2Lambda76 : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizaras.napizarasfeltolt2szava("Forgalom személyenként:")
        ujsor.vonal = true
    }
}
