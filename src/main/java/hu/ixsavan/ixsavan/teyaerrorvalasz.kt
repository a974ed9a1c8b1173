/*
 * Plain holder that Gson fills; a key absent from the body leaves its field null.
 */
package hu.ixsavan.ixsavan

/** Error body of the card terminal's services, read by teyahttp.hibaszoveg (Gson; JSON keys). */
class teyaerrorvalasz {
    var error: String? = null
    var error_code: String? = null
    var error_description: String? = null
}
