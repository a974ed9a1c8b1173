/*
 * Plain mutable settings holder: a product list plus nullable strings, boolean flags and integer
 * counters, all defaulting to empty, null, false or 0, and filled field by field by the caller.
 */
package hu.ixsavan.ixsavan

class printparameters2()
{
    var termeklista = mutableListOf<konyhanyomtato.termeknyomtatastype>()
    var rendvendegbontas = 0
    var fejlec: String?=null
    var woltid: String?=null
    var hazhoznev: String?=null
    var hazhozcim:String?=null
    var hazhoztel:String?=null
    var hazhozszallitas=false
    var hazhozfutar:String?=null
    var hazhozmegj:String?=null
    var hazhozmegj2:String?=null
    var hazhozmegj3:String?=null
    var kovkorblokk=false
    var stornoblokk=false
    var rendblokkossze=0
    var eleje_sor_szam = 0
    var vege_sor_szam = 0
    var margo=0
}
