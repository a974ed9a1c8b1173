/*
 * Wraps a row click callback as a function object; invoking it runs katt.
 */
package hu.ixsavan.ixsavan

internal class ListasorKatt(private val katt: () -> Unit) : () -> Unit {
    override operator fun invoke() = katt()
}
