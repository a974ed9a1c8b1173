/*
 * Mutable data holder: numeric fields start at zero, and the category, afaKategoria, megnevezes
 * and mennyisegiEgyseg strings start null.
 */
package hu.ixsavan.ixsavan

class ntakmenu {

    var rendelesid: Long = 0
    var menu_id: Long = 0
    var eredetidarab: Double = 0.0

    var termek_ar: Double = 0.0
    var eladasi_ar: Double = 0.0

    var fokategoria: String? = null
    var alkategoria: String? = null
    var afaKategoria: String? = null

    var megnevezes: String? = null
    var mennyiseg: Double = 0.0
    var mennyisegiEgyseg: String? = null
}
