/*
 * Records one changed item together with its old and new Int values.
 */
package hu.ixsavan.ixsavan.tableload

class korchangetype {
    var changeditem: termekgridtyp_alap? = null
    var oldvalue: Int = 0
    var newvalue: Int = 0
}
