/*
 * Both tokens stay null when the reply does not carry them.
 */
package hu.ixsavan.ixsavan

/** OAuth token reply of the card terminal's identity service (Gson; field names are the JSON keys). */
class teyatokenvalasztype {
    var access_token: String? = null
    var refresh_token: String? = null
}
