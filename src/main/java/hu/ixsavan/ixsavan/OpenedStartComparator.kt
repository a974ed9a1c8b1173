/*
 * Orders non-null row maps by what s returns for kezdoido.
 */
package hu.ixsavan.ixsavan

class OpenedStartComparator<T> : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>?, b: Map<String, String>?): Int =
        compareValues(a!!.s("kezdoido"), b!!.s("kezdoido"))
}
