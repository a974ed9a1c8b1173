/*
 * Holds the device-login response that Gson maps by these snake_case JSON field names.
 */
package hu.ixsavan.ixsavan

class teyaloginvalasztype {
    var qr_code: String? = null
    var verification_uri_complete: String? = null
    var device_code: String? = null
}
