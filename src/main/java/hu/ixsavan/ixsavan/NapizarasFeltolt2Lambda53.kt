/*
 * Puts the afa_nev value of the row map sor, converted by App.ekezetconvert, into oszlop2a.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda53(private val sor: Map<String, String>) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2a = App.ekezetconvert(sor.s("afa_nev"))
    }
}
