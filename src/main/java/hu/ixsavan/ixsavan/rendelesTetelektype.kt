/*
 * Plain mutable item record: text fields default to null, price and quantities default to 0.0.
 */
package hu.ixsavan.ixsavan

class rendelesTetelektype
{
    var megnevezes:String? = null
    var fokategoria:String? = null
    var alkategoria:String? = null
    var afaKategoria:String? = null
    var bruttoEgysegar = 0.0
    var mennyisegiEgyseg:String? = null
    var mennyiseg = 0.0
    var tetelszam = 0.0
}
