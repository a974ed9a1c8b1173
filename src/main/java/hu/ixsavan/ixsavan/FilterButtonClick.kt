/*
 * Hands the wrapped click action to egykatt rather than calling it.
 */
package hu.ixsavan.ixsavan

class FilterButtonClick(private val katt: () -> Unit) : () -> Unit {
    override fun invoke() { egykatt(katt) }
}
