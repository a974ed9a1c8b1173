/*
 * Plain mutable holder with nullable fields defaulting to null, so keys missing from the JSON stay
 * null.
 */
package hu.ixsavan.ixsavan

/** A casino guest as the back-office server's kaszinovendegek/ list sends it (read with Gson). */
class kaszinotype {
    var uuid: String? = null
    var portrait: String? = null
    var lastname: String? = null
    var firstname: String? = null
    var grade: String? = null
}
