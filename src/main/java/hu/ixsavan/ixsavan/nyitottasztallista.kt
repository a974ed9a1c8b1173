/*
 * Mutable row holder; osszeg is kept as a String rather than a number and starts empty.
 */
package hu.ixsavan.ixsavan

class nyitottasztallista {
    var asztalrendelesid: Long = 0
    var asztalnev: String = ""
    var usernev: String = ""
    var asztal_id: Long = 0
    var osszeg: String = ""
}
