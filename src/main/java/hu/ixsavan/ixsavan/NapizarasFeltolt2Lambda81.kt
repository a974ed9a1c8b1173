/*
 * Singleton that writes the bold "Házhozszállítás forgalom típusa:" heading to oszlop1 via
 * napizarasfeltolt2szava and sets vonal on the row.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal object NapizarasFeltolt2Lambda81 : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizaras.napizarasfeltolt2szava("Házhozszállítás forgalom típusa:")
        ujsor.felkover = true
        ujsor.vonal = true
    }
}
