/*
 * Callable that forwards each invocation to the owner's igen_Click handler.
 */
package hu.ixsavan.ixsavan

class szekszamkeresFeluletIgen(private val owner: szekszamkeres) : () -> Unit {
    override fun invoke() = owner.igen_Click()
}
