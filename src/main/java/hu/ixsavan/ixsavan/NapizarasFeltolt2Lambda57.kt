/*
 * Sets the heading, with vonal, for the section split by VAT type.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda57 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizarasfeltolt2Szava("ÁFA alapú bontás:")
        ujsor.vonal = true
    }
}
