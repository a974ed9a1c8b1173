/*
 * Deferred action that hands the stored table card data map to the reader's kartyakalkalmaz.
 */
package hu.ixsavan.ixsavan

internal class KdsAsztalFrissitKartyak(
    private val reader: kds,
    private val adat: HashMap<Long, kdsasztaladat>,
) : () -> Unit {
    override fun invoke() {
        reader.kartyakalkalmaz(adat)
    }
}
