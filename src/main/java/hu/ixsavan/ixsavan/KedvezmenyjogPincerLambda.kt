/*
 * Callback that forwards its fixed index to pincer_Click on the kedvezmenyjog owner.
 */
package hu.ixsavan.ixsavan

internal class KedvezmenyjogPincerLambda(private val owner: kedvezmenyjog, private val index: Int) :
    () -> Unit {
    override fun invoke(): Unit = owner.pincer_Click(index)
}
