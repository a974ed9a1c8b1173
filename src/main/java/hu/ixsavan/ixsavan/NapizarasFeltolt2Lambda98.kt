/*
 * Turns the row into a ruled header whose oszlop1 caption comes from szava.
 */
package hu.ixsavan.ixsavan

internal object NapizarasFeltolt2Lambda98 : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop1 = napizaras.`napizarasfeltolt2$szava`("Termék bontás:")
        p1.vonal = true
    }
}
