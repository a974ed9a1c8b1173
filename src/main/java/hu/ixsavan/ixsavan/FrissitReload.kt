/*
 * Starts a reload by calling the reader's timer tick handler directly.
 */
package hu.ixsavan.ixsavan

class FrissitReload(private val reader: kds) : () -> Unit{
    override fun invoke() {
        reader.Asztal_timer_Tick()
    }
}
