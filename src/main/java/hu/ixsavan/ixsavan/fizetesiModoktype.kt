/*
 * Holds one nullable mode string and an integer paid amount, which defaults to zero.
 */
package hu.ixsavan.ixsavan

class fizetesiModoktype {
    var fizetesiMod:String? = null
    var fizetettOsszegHUF:Int=0
}
