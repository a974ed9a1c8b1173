/*
 * Mutable holder of a customer id, a name and a PIN string.
 */
package hu.ixsavan.ixsavan

class viptype {
    var ugyfelid: Long = 0
    var nev: String = ""
    var pinkod: String = ""
}
