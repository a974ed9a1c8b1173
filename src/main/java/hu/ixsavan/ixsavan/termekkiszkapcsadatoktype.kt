/*
 * Plain data holder for a product's packaging link: its ids, name, counter price, VAT and flags,
 * with kapkedvez defaulting to 1.
 */
package hu.ixsavan.ixsavan

class termekkiszkapcsadatoktype {
    var termekid: Long = 0
    var szulo: Long = 0
    var nev: String = ""
    var fokat: Long = 0
    var pult_ar: Double = 0.0
    var afa_ertek: Double = 0.0
    var afaid: Long = 0
    var repohar: Int? = null
    var termekszerviz: Int? = null
    var kiszerelesnev: String = ""
    var drs: Int = 0
    var kapkedvez: Int = 1
}
