/*
 * Mutable holder pairing a korszam with sorkezd and sorveg floats, all zero at start.
 */
package hu.ixsavan.ixsavan

class korsoroktype {
    var korszam: Int=0
    var sorkezd: Float=0f
    var sorveg: Float=0f
}
