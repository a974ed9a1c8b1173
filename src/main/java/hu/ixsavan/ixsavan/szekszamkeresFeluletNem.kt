/*
 * Callable that forwards each invocation to the owner's nem_Click handler.
 */
package hu.ixsavan.ixsavan

class szekszamkeresFeluletNem(private val owner: szekszamkeres) : () -> Unit {
    override fun invoke() = owner.nem_Click()
}
