/*
 * Maps a list index to a key by passing forrasLista's item at that index to key.
 */
package hu.ixsavan.ixsavan

/** Cím-lista item-key leképezés. */
internal class HazhozszallitasCimekfeluletItemKey(
    private val key: (Any?) -> Any?,
    private val forrasLista: List<Any?>,
) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            return key(forrasLista[index])
        }
}
