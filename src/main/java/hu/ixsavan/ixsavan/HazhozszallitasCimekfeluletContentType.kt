/*
 * Turns an item-based contentType function into the index-based form by reading forrasLista at
 * that index first.
 */
package hu.ixsavan.ixsavan

/** Cím-lista item contentType-ját visszaadja. */
internal class HazhozszallitasCimekfeluletContentType(
    private val contentType: (Any?) -> Any?,
    private val forrasLista: List<Any?>,
) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            return contentType(forrasLista[index])
        }
}
