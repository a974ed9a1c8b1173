/*
 * Builds a row indented by margbal 20: the converted afa_nev, and emeletosszeg passed through r
 * with kerek, then sz, with penz appended directly.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda94(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2ac = App.ekezetconvert(sor.s("afa_nev"));
        p1.oszlop2bc = napizaras.`napizarasfeltolt2$sz`(napizaras.`napizarasfeltolt2$r`(kerek,sor.d("emeletosszeg"))) +penz;
        p1.margbal = 20;
    }
}
