/*
 * Maps an id-name pair to its name, the pair's second element.
 */
package hu.ixsavan.ixsavan

private object NevSelector : (Pair<Long, String>) -> CharSequence {
    override operator fun invoke(it: Pair<Long, String>): CharSequence = it.second
}
