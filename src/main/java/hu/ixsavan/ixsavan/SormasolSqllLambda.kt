/*
 * Turns any string into "?", one SQL placeholder per input item.
 */
package hu.ixsavan.ixsavan

internal object SormasolSqllLambda : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "?"
}
