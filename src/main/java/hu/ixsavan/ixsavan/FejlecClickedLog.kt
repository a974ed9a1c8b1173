/*
 * Builds an update clause and a filter clause as text and passes both to the reader's kdsiras for
 * the given table order.
 */
package hu.ixsavan.ixsavan

// Fejléc kattintás: a kds_megkapta állapot kiírása a kijelölt rendelésekre.
class FejlecClickedLog(
    private val reader: kds,
    private val arid: Long,
    private val siker: Int,
    private val rendelesidek_total: String
) : () -> Unit{
    override fun invoke() {
        val update = "kds_megkapta = '$siker'"
        // rendelesidek_total goes verbatim inside IN (...), so it must already be a
        // comma-separated id list; rows with a storno_id are left out.
        val where = "rendelesid IN (${rendelesidek_total}) " +
                "AND asztal_rendeles_id = '$arid' AND storno_id is null"
        reader.kdsiras(arid, update, where)
    }
}
