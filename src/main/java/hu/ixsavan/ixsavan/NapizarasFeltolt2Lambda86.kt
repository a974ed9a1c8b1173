/*
 * Writes the ekezetconvert-ed "futarnev" entry of sor into oszlop1 as a bold row and leaves the
 * other columns untouched.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda86(
    private val sor: Map<String, String>
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = App.ekezetconvert(s(sor, "futarnev"))
        ujsor.felkover = true
    }
}
