package hu.ixsavan.ixsavan

// A lejátszási sor rendezése a fájlnevek szerint, kis- és nagybetűtől függetlenül.
class LejatszasisorComparator<T> : Comparator<vevovideo.vevofajl> {
    /**
     * Names equal apart from case compare as 0, so their relative order depends on the sort used.
     */
    override fun compare(a: vevovideo.vevofajl, b: vevovideo.vevofajl): Int {
        return compareValues(a.nev.lowercase(),b.nev.lowercase())
    }
}
