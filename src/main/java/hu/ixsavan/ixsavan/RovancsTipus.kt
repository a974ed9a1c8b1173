/*
 * Gives null for every index, after first reading items at that index.
 */
package hu.ixsavan.ixsavan

internal class RovancsTipus(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(
        eredetijAdat: Int
    ): Any? {
        items[eredetijAdat]
        return null
    }
}
