/*
 * Background write that stores siker as kds_megkapta for the order whose rendelesid is rid.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalSorClicked3Step1(
    private val reader: kds,
    private val arid: Long,
    private val siker: Int,
    private val rid: Long,
) : () -> Unit {
    override fun invoke() {
        // Both values are spliced in as quoted text.
        reader.kdsiras(arid, "kds_megkapta = '" + siker + "'", "rendelesid = '" + rid + "'")
    }
}
