/*
 * Applies the result state siker to a product row and redraws the table view.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalSorClicked3Step2(
    private val termek: kdstermektype,
    private val siker: Int,
    private val akt: kds_asztal,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rid: Long,
) : () -> Unit {
    override fun invoke() {
        termek.allapot = siker
        akt.Render()
        // Only states 2 and above notify, passing category and product name joined by a tilde;
        // siker 1 just redraws.
        if (siker >= 2) reader.kdsertesit(siker, arid, nev, rsz, rid.toString(), termek.kategoria + "~" + termek.termeknev)
    }
}
