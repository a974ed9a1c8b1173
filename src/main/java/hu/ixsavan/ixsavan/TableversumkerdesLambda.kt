/*
 * Wraps folytat as a no-argument callback that simply calls it.
 */
package hu.ixsavan.ixsavan

internal class TableversumkerdesLambda(
    private val folytat: () -> Unit,
) : () -> Unit {
    override fun invoke() = folytat()
}
