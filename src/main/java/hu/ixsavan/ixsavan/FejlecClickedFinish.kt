/*
 * Sets every item in the list to state 4, sends a state-4 notification whose last argument is the
 * template name joined to itself by a tilde, then refreshes that table.
 */
package hu.ixsavan.ixsavan

class FejlecClickedFinish(
    private val osszes: java.util.ArrayList<kdstermektype>,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rendelesidek_total: String
) : () -> Unit{
    override fun invoke() {
        osszes.forEach { it.allapot = 4 }
        reader.kdsertesit(4, arid, nev, rsz, rendelesidek_total, reader.kdssablonnev + "~" + reader.kdssablonnev)
        reader.kdsasztalfrissit(arid)
    }
}
