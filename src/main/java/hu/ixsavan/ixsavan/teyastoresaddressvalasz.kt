/*
 * Gson fills these three fields; an absent key leaves its field null.
 */
package hu.ixsavan.ixsavan

/** A store's address in the stores reply (Gson; JSON keys). */
class teyastoresaddressvalasz {
    var zipcode: String? = null
    var city: String? = null
    var street_address_line_1: String? = null
}
