/*
 * Two string constants, NORMAL and SZTORNO, whose values equal their names.
 */
package hu.ixsavan.ixsavan

object ntakrendelesBesorolasatipus {
    const val NORMAL: String = "NORMAL"
    const val SZTORNO: String = "SZTORNO"
}
