/*
 * Sets every listed item to the given state, redraws the table, and sends a notification only when
 * the state is 2 or higher.
 */
package hu.ixsavan.ixsavan

class KorClickedSetStatus(
    private val lista: java.util.ArrayList<kdstermektype>,
    private val siker: Int,
    private val akt: kds_asztal,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rendelesidek_total: String
) : () -> Unit{
    override fun invoke() {
        lista.forEach { it.allapot = siker }
        akt.Render()
        // For example, siker 1 redraws without notifying, while siker 3 also notifies with the
        // doubled template name.
        if (siker >= 2)
            reader.kdsertesit(siker, arid, nev, rsz, rendelesidek_total, reader.kdssablonnev + "~" + reader.kdssablonnev)
    }
}
