/*
 * Groups twenty-two public mutable Long values, one per field, each starting at zero. @JvmField
 * makes Java code see them as plain fields, with no getters or setters.
 */
package hu.ixsavan.ixsavan.tableload

class forgalommezoktype {
    @JvmField var fruitlog: Long = 0
    @JvmField var rendeles: Long = 0
    @JvmField var storno: Long = 0
    @JvmField var tulajdonsag_vendeg: Long = 0
    @JvmField var rendeles_kifizetes: Long = 0
    @JvmField var asztal_rendeles_korok: Long = 0
    @JvmField var asztal_rendeles_szamlak: Long = 0
    @JvmField var rendeles_blokk: Long = 0
    @JvmField var asztal_rendeles: Long = 0
    @JvmField var vip_tranzakcio: Long = 0
    @JvmField var hazhoz_wolt: Long = 0
    @JvmField var asztal_rendeles_nevek: Long = 0
    @JvmField var hazhoz_honlap: Long = 0
    @JvmField var hazhoz_netpincer: Long = 0
    @JvmField var hazhoz_futartranzakcio: Long = 0
    @JvmField var kifizetesek: Long = 0
    @JvmField var rendeles_szamlak: Long = 0
    @JvmField var rendeles_modositok: Long = 0
    @JvmField var rendeles_szamlak_afa: Long = 0
    @JvmField var errorlog: Long = 0
    @JvmField var borravalo: Long = 0
    @JvmField var asztal_rendeles_kupon: Long = 0
}
