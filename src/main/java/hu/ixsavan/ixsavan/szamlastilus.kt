/*
 * Immutable style value: size defaults to 16, and b, i and u default to false.
 */
package hu.ixsavan.ixsavan

data class szamlastilus(
	val meret: Int = 16,
	val b: Boolean = false,
	val i: Boolean = false,
	val u: Boolean = false
)
