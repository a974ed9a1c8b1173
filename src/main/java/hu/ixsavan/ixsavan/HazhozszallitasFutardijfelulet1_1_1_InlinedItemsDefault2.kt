/*
 * Turns an item-key function into an index-based one by looking up each index in items and passing
 * that item to key.
 */
package hu.ixsavan.ixsavan

public class HazhozszallitasFutardijfelulet1_1_1_InlinedItemsDefault2(
    private val key: Function1<hazhozszallitas.futardijtype, Any>,
    private val items: List<hazhozszallitas.futardijtype>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items makes the list access throw IndexOutOfBoundsException.
        return key.invoke(items[index])
    }
}
