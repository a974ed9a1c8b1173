/*
 * Mutable holder whose counts default to 0, while maxmodos and both text fields default to null.
 */
package hu.ixsavan.ixsavan

class gepchecktype2 {
    var maxmodos:Long?=null
    var torlendoasztalrendelesek:String?=null
    var ujratoltes:Int=0
    var torolve:Int=0
    var mydb: String? = null
    var serverversion: String? = null
    var mygepszam:Long=0
}
