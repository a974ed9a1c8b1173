/*
 * Fills a row from nev. oszlop2bb reads db + " db (" + ts(ar) + penz + ")", while oszlop3a,
 * oszlop3b and oszlop3c hold the name, db and ts(ar) separately. margbal is never set.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda99(
    private val sor: Map<String, String>,
    private val db: String,
    private val ar: Double,
    private val penz: String,
) : Function1<adminlisttype, Unit> {
    override fun invoke(p1: adminlisttype) {
        p1.oszlop2ab = App.ekezetconvert(sor.s("nev"));
        p1.oszlop2bb = db + " db ("+napizaras.`napizarasfeltolt2$ts`(ar)+ penz + ")";
        p1.oszlop3a = App.ekezetconvert(sor.s("nev"));
        p1.oszlop3b = db;
        p1.oszlop3c = napizaras.`napizarasfeltolt2$ts`(ar);
    }
}
