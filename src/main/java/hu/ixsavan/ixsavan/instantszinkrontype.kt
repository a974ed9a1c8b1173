/*
 * Top level of the structure: gep_id takes App.gepid when created, plus a list of row groups.
 */
package hu.ixsavan.ixsavan

class instantszinkrontype {
    var gep_id: Long = App.gepid
    var sorok: List<instantszinkronsoroktype> = ArrayList()
}
