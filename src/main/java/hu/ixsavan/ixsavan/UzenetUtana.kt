/*
 * Wraps an optional Runnable as an Int callback that ignores its argument.
 */
package hu.ixsavan.ixsavan

internal class UzenetUtana(private val utana: Runnable?) : (Int) -> Unit {
    override fun invoke(it: Int) {
        utana?.run()
    }
}
