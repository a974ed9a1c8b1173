/*
 * Runs tovabb only when the answer valasz equals 1; otherwise does nothing.
 */
package hu.ixsavan.ixsavan

internal class SyncfelcheckLambda(
    private val tovabb: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(valasz: Int) {
        if (valasz == 1) tovabb()
    }
}
