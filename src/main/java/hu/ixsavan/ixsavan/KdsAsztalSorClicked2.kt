/*
 * Row click action that sets the product's state to 1, redraws the table view, then sends a
 * state-1 notification.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalSorClicked2(
    private val termek: kdstermektype,
    private val akt: kds_asztal,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rid: Long,
) : () -> Unit {
    override fun invoke() {
        termek.allapot = 1
        akt.Render()
        // The detail argument is empty here, unlike later steps.
        reader.kdsertesit(1, arid, nev, rsz, rid.toString(), "")
    }
}
