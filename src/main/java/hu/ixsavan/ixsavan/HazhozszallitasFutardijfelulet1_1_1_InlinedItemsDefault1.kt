/*
 * Key selector that returns null for every futardij item, so no item gets a key of its own.
 */
package hu.ixsavan.ixsavan

public object HazhozszallitasFutardijfelulet1_1_1_InlinedItemsDefault1 : Function1<hazhozszallitas.futardijtype, Any?> {
    override fun invoke(item: hazhozszallitas.futardijtype): Any? {
        return null
    }
}
