/*
 * Turns the row into a ruled header whose oszlop1 caption comes from szava.
 */
package hu.ixsavan.ixsavan

internal object NapizarasFeltolt2Lambda88 : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop1 = napizaras.`napizarasfeltolt2$szava`("Forgalom pultonként:")

        p1.vonal = true
    }
}
