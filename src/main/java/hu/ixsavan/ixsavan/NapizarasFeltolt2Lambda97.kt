/*
 * Fills a row indented by margbal 20 from alkat. oszlop2bb joins db, " db (", ts(ar), penz and ")"
 * into one string, while oszlop3a, oszlop3b and oszlop3c keep the name, db and ts(ar) apart.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda97(
    private val sor: Map<String, String>,
    private val db: String,
    private val ar: Double,
    private val penz: String,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2ab = App.ekezetconvert(sor.s("alkat"));
        p1.oszlop2bb = db + " db ("+napizaras.`napizarasfeltolt2$ts`(ar)+ penz+")".toString();

        p1.oszlop3a = App.ekezetconvert(sor.s("alkat"));
        p1.oszlop3b = db;
        p1.oszlop3c = napizaras.`napizarasfeltolt2$ts`(ar);
        p1.margbal = 20;
    }
}
