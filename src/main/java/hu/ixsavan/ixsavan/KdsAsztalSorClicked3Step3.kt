/*
 * Background write that sets kds_megkapta to 4 and kds_kiadva to 1 for order rid.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalSorClicked3Step3(
    private val reader: kds,
    private val arid: Long,
    private val rid: Long,
) : () -> Unit {
    override fun invoke() {
        reader.kdsiras(arid, "kds_megkapta = '4', kds_kiadva = 1", "rendelesid = '" + rid + "'", true)
    }
}
