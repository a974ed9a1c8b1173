/*
 * Sets kds_kiadva to 1 and kds_megkapta to '4' for the selected, non-storno orders of one table
 * order.
 */
package hu.ixsavan.ixsavan

class KorClickedSetPrinted(
    private val reader: kds,
    private val arid: Long,
    private val rendelesidek_total: String
) : () -> Unit{
    override fun invoke() {
        val update = "kds_kiadva = 1, kds_megkapta = '4'"
        val where = "rendelesid IN (${rendelesidek_total}) " +
                "AND asztal_rendeles_id = '$arid' AND storno_id is null"
        // The fourth argument true sets this write apart from the log variant.
        reader.kdsiras(arid, update, where, true)
    }
}
