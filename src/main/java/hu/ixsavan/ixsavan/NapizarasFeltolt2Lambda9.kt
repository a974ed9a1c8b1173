/*
 * Sets oszlop1 to the formatted nyitas_ido and zaras_ido joined by " - ". A null time is formatted
 * as an empty string.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda9(
    private val param: napizarasparam,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop1 = admin.datumformat(param.nyitas_ido ?: "") + " - "+admin.datumformat(param.zaras_ido ?: "")
    }
}
