/*
 * Mutable result holder; szamlaszam stays null until set, other fields start at zero or empty.
 */
package hu.ixsavan.ixsavan

class kioskvisszatype {
    var rendelesszam: Int=0
    var szamlaszam: Long?=null
    var vanhiba: Int=0
    var nyomtatas: String=""
    var hibauzenet: String=""
}
