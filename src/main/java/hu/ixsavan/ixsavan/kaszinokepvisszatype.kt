/*
 * Gson target for /kaszinokepek/ replies: a link paired with its Base64-encoded image.
 */
package hu.ixsavan.ixsavan

class kaszinokepvisszatype {
    var keplink: String? = null
    var kep: String? = null
}
