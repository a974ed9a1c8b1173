/*
 * Puts the VAT breakdown section heading in the first column and sets vonal.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda51 : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop1 = napizarasfeltolt2Szava("ÁFA bontás:")
        ujsor.vonal = true
    }
}
