/*
 * Fills the row's three oszlop3*2 cells: hosszunev as given, aktforgalom passed through ts
 * followed by a space and penz, and aktdarab passed through ts.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda87(
    private val hosszunev: String,
    private val aktforgalom: Double,
    private val penz: String,
    private val aktdarab: Double,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop3a2 = hosszunev
        p1.oszlop3b2 = napizaras.`napizarasfeltolt2$ts`(aktforgalom)+" "+penz
        p1.oszlop3c2 = napizaras.`napizarasfeltolt2$ts`(aktdarab)
    }
}
