/*
 * Calls folytat for any non-zero siker, negative values included; zero does nothing.
 */
package hu.ixsavan.ixsavan

internal class TulkeresgyorsLambda(
    private val folytat: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(siker: Int) {
        if (siker != 0) folytat()
    }
}
