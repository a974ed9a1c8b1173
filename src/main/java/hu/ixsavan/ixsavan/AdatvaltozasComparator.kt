/*
 * Orders pairs by their Long first value, largest first, with null values last.
 */
package hu.ixsavan.ixsavan

class AdatvaltozasComparator<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ) = compareValues((b as Pair<*, *>).first as Long?, (a as Pair<*, *>).first as Long?)
}
