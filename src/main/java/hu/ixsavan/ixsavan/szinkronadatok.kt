/*
 * Mutable holder whose fields start at zero, empty text or null until assigned.
 */
package hu.ixsavan.ixsavan

class szinkronadatok {
    var mid: Long = 0
    var tablanev: String = ""
    var tablaid: String = ""
    var tablamezok: String? = null
    var adatok: Map<String, String>? = null
    var tipus = 0
}
