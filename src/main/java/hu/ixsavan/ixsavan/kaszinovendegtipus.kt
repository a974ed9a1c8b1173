/*
 * Mutable record whose fields all start as empty strings or zeros.
 */
package hu.ixsavan.ixsavan

class kaszinovendegtipus {
    var nev = ""
    var grade = ""
    var uid = ""
    var asztalrendelesid = 0L
    var szamlakid = 0L
    var aktszerviz = 0.0
    var aktivelvitel = 0
    var asztalid = 0L
    var asztalnev = ""
}
