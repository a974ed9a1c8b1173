/*
 * Turns an (index, item) key function into an index-only one by passing items[index] along with
 * the index.
 */
package hu.ixsavan.ixsavan

internal class RovancsKulcs(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(
        eredetijAdat: Int
    ): Any = key.invoke(
        eredetijAdat,
        items[eredetijAdat]
    )
}
