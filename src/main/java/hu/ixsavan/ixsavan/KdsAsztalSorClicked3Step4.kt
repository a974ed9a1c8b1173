/*
 * Final step: marks the product row state 4, sends a state-4 notification with category~name, then
 * refreshes table arid.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalSorClicked3Step4(
    private val termek: kdstermektype,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rid: Long,
) : () -> Unit {
    override fun invoke() {
        termek.allapot = 4
        reader.kdsertesit(4, arid, nev, rsz, rid.toString(), termek.kategoria + "~" + termek.termeknev)
        // Refreshes through kdsasztalfrissit instead of calling Render.
        reader.kdsasztalfrissit(arid)
    }
}
