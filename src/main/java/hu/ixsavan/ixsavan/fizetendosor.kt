/*
 * Mutable holder of four values, with the amount kept as text.
 */
package hu.ixsavan.ixsavan

class fizetendosor(var nev: String, var osszeg: String, var meret: Int, var felkover: Boolean)
