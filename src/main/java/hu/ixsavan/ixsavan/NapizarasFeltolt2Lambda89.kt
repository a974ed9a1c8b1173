/*
 * Builds a bold row: oszlop2a is the converted helyszinnev plus the szava caption, and oszlop2b is
 * pultar passed through r with kerek, then sz, with penz appended without a space.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda89(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2a = App.ekezetconvert(sor.s("helyszinnev")) + " " + napizaras.`napizarasfeltolt2$szava`("számla");
        p1.oszlop2b = napizaras.`napizarasfeltolt2$sz`(napizaras.`napizarasfeltolt2$r`(kerek,sor.d("pultar"))) + penz;
        p1.felkover = true;
    }
}
