/*
 * Builds a bold row: oszlop2a takes emeletnev unchanged, with no ekezetconvert, and oszlop2b is
 * emeletfullosszeg passed through r with kerek, then sz, followed by penz.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda93(
    private val emeletnev: String,
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2a = emeletnev;
        p1.oszlop2b = napizaras.`napizarasfeltolt2$sz`(napizaras.`napizarasfeltolt2$r`(kerek,sor.d("emeletfullosszeg"))) + penz;

        p1.felkover = true;
    }
}
