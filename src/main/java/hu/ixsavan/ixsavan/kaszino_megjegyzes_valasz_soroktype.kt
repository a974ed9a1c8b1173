/*
 * Plain data holder with a Long id defaulting to zero and two nullable strings.
 */
package hu.ixsavan.ixsavan

class kaszino_megjegyzes_valasz_soroktype {
    var kaszinomegjegyzesid: Long = 0
    var kuuid: String? = null
    var kmegjegyzes: String? = null
}
