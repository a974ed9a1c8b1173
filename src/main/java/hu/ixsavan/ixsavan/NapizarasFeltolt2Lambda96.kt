/*
 * Builds a bold row that puts the converted fokat value into both oszlop2ab and oszlop3a.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda96(
    private val sor: Map<String, String>,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2ab = App.ekezetconvert(sor.s("fokat"));
        p1.oszlop3a = App.ekezetconvert(sor.s("fokat"));
        p1.felkover = true;
    }
}
