/*
 * Mutable result holder: two integer fields default to zero, two strings default to empty.
 */
package hu.ixsavan.ixsavan

class prioreladasvalasztype() : Any()
{
    var siker = 0
    var ujra = 0
    var transzam: String = ""
    var hiba: String = ""
}
