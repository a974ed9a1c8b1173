/*
 * Mutable holder of a String, a Double and a Long, defaulting to empty or zero.
 */
package hu.ixsavan.ixsavan

class kds_modositoktype {
    var modosito_nev: String = ""

    var darab: Double = 0.0

    var modositoid: Long = 0
}
