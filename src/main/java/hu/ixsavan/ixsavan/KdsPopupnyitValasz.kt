/*
 * Deferred action that passes the stored siker code to the valasz callback.
 */
package hu.ixsavan.ixsavan

internal class KdsPopupnyitValasz(
    private val valasz: (Int) -> Unit,
    private val siker: Int,
) : () -> Unit {
    override fun invoke() {
        valasz.invoke(siker)
    }
}
