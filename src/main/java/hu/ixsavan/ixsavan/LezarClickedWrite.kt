/*
 * Sets received state 4 and the printed flag for one table order, matching only rows whose item id
 * is in the sablon list.
 */
package hu.ixsavan.ixsavan

// Lezárás: a sablon még ki nem adott termékeinek kiadottra állítása.
class LezarClickedWrite(
    private val reader: kds,
    private val arid: Long,
    private val sablon: String
) : () -> Unit{
    override fun invoke() {
        val update = "kds_megkapta = 4, kds_kiadva = 1"
        // IFNULL treats a missing kds_kiadva as 0, so rows that were never written are included
        // too.
        val where = "asztal_rendeles_id = '$arid' AND IFNULL(kds_kiadva, 0) = 0 " +
                "AND storno_id is null AND termek_id IN ($sablon)"
        reader.kdsiras(arid, update, where, true)
    }
}
