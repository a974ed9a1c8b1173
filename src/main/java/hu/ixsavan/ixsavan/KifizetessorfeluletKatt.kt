/*
 * Wraps a click callback as a function object; invoking it simply runs katt.
 */
package hu.ixsavan.ixsavan

internal class KifizetessorfeluletKatt(private val katt: () -> Unit) : () -> Unit {
    override operator fun invoke() = katt()
}
