/*
 * Mutable payment record; tranzakcioszam is lateinit, so reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package hu.ixsavan.ixsavan.tableload

class fizetestype {
    @JvmField var alappenznem: Int = 0
    @JvmField var arfolyam: Double = 0.0
    var rovidnev: String = ""
    var hosszunev: String = ""
    @JvmField var osszeg: Double = 0.0
    @JvmField var kesz: Int = 0
    @JvmField var fpatkuld: Short = 0
    lateinit var tranzakcioszam: String
    @JvmField var penznem: Long =0
}
