/*
 * Moves only items in state 0 to state 1 and leaves the others unchanged, redraws the table, then
 * sends a state-1 notification with an empty last argument.
 */
package hu.ixsavan.ixsavan

class KorClickedRender(
    private val lista: java.util.ArrayList<kdstermektype>,
    private val akt: kds_asztal,
    private val reader: kds,
    private val arid: Long,
    private val nev: String,
    private val rsz: String,
    private val rendelesidek: String
) : () -> Unit{
    override fun invoke() {
        lista.forEach { it.takeIf { k -> k.allapot == 0 }?.allapot = 1 }
        akt.Render()
        reader.kdsertesit(1, arid, nev, rsz, rendelesidek, "")
    }
}
