/*
 * Mutable position, size, name and type values, where width and height default to 70.
 */
package hu.ixsavan.ixsavan

class athelyezasztaltype {
    var asztal_id=0L
    var nyitva=false
    var x=0.0
    var y=0.0
    var nev=""
    var w=70.0
    var h=70.0
    var tipus=1
    var emelet=1
}
