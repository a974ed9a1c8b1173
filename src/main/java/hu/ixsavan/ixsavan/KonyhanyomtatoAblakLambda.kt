/*
 * Dialog result callback: an answer of 0 sets the shared tovabb flag, and every answer releases
 * the kesz latch.
 */
package hu.ixsavan.ixsavan

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class KonyhanyomtatoAblakLambda(private val tovabb: Ref.BooleanRef, private val kesz: CountDownLatch) :
    (Int) -> Unit {
    override fun invoke(v: Int) {
        //0 = folytatas
        if (v == 0) tovabb.element = true
        kesz.countDown()
    }
}
