/*
 * Holds the masked card data, giving the last four digits and brand when the JSON includes them.
 */
package hu.ixsavan.ixsavan

class teyapaymentpaymentcard {
    var last4: String? = null
    var brand: String? = null
}
