/*
 * Groups a table name, up to three id name/number pairs, two hivatkozas ids and a list of field
 * name/value rows.
 */
package hu.ixsavan.ixsavan

class instantszinkronsoroktype {
    var tablanev: String? = null
    var tablaid: String? = null
    var tablaidszam: Long = 0
    var tablaid2: String? = null
    var tablaidszam2: Long = 0
    var tablaid3: String? = null
    var tablaidszam3: Long = 0
    var hivatkozas_id: Long = 0
    var hivatkozas_id2: Long = 0
    var adatok: List<instantszinkronsortype> = ArrayList()
}
