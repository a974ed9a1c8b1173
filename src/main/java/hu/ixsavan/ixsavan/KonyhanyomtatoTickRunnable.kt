/*
 * Per-second countdown on a Handler: each run decrements ido, shows the new value on the msg
 * confirm button and reposts itself; when ido reaches zero it answers 1 instead.
 */
package hu.ixsavan.ixsavan

import android.os.Handler
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

//visszaszamolas masodpercenként
class KonyhanyomtatoTickRunnable(
    private val kesz: CountDownLatch,
    private val ido: Ref.IntRef,
    private val ablakm: msg,
    private val h: Handler
) : Runnable {
    override fun run() {
        // Stops once kesz is released, so an answered dialog gets no more ticks.
        if (kesz.count == 0L) return
        ido.element -= 1
        if (ido.element <= 0) {
            ablakm.valasz(1)
        } else {
            ablakm.igenszoveg = hu.ixsavan.ixsavan.App.szava("\u00dajra") + " (" + ido.element + ")"
            h.postDelayed(this, 1000)
        }
    }
}
