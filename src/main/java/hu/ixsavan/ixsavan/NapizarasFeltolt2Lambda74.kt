/*
 * Puts the ekezetconvert-ed "nev" entry of sor into oszlop2a and leaves every other field of the
 * row untouched.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Lambda

/** Segédosztály a napizaras.napizarasfeltolt2 tábla módosításaihoz. */
internal class NapizarasFeltolt2Lambda74(
    private val sor: Map<String, String>
) : Lambda<Unit>(1), (adminlisttype) -> Unit {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2a = App.ekezetconvert(s(sor, "nev"))
    }
}
