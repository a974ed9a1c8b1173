package hu.ixsavan.ixsavan

/** Cím-lista sor alapértelmezett contentType-ja: mindig null. */
internal object HazhozszallitasCimekfeluletKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all rows one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
