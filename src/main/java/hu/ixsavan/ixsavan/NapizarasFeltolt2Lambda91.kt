/*
 * Builds a row indented by margbal 20 in the oszlop2ac and oszlop2bc cells: the szava caption plus
 * gep_id, and ar passed through r with kerek, then sz, plus penz.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda91(
    private val sor: Map<String, String>,
    private val penz: String,
    private val kerek: Int,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2ac = napizaras.`napizarasfeltolt2$szava`("Terminál") + " " + sor.s("gep_id");
        p1.oszlop2bc = napizaras.`napizarasfeltolt2$sz`(napizaras.`napizarasfeltolt2$r`(kerek, sor.d("ar"))) +penz;
        p1.margbal = 20;
    }
}
