/*
 * Same as NapizarasFeltolt2Lambda53: puts the converted afa_nev of sor into oszlop2a.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda59(private val sor: Map<String, String>) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2a = App.ekezetconvert(sor.s("afa_nev"))
    }
}
