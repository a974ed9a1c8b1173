/*
 * Wraps kedvezmenyjog.megsem_Click as a no-argument callback for its owner.
 */
package hu.ixsavan.ixsavan

internal class KedvezmenyjogMegsemLambda(private val owner: kedvezmenyjog) : () -> Unit {
    override fun invoke(): Unit = owner.megsem_Click()
}
