/*
 * Mutable record of a Long id, two strings, an Int, and a Date that defaults to the moment of
 * creation.
 */
package hu.ixsavan.ixsavan

import java.util.Date

class kdsasztaltype {
    var kds_asztalrendelesid: Long = 0

    var asztalnev: String = ""

    var nyitas_ido: java.util.Date = java.util.Date()

    var rendelesszam: String = ""

    var hazhoz_tipus: Int = 0
}
