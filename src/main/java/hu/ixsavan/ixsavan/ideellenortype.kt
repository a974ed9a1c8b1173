/*
 * Plain holder of a table name, a table id and a LongArray.
 */
package hu.ixsavan.ixsavan

class ideellenortype {
    var tablanev: String? = null
    var tablaid: String? = null
    var maxidek: LongArray? = null
}
