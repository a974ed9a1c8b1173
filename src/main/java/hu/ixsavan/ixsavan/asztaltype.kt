/*
 * Plain mutable record of names, ids and amounts, in which only avip_id is nullable.
 */
package hu.ixsavan.ixsavan

class asztaltype {
    var asztalnev=""
    var kezdoido=""
    var asztalid:Long=0
    var asztalrendelesid:Long=0
    var osszeg=0.0
    var avip_id:Long?=null
    var nincsszerviz=0
}
