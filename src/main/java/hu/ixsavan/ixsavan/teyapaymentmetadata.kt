/*
 * Holds payment metadata, with its nested method details mapped by Gson field name.
 */
package hu.ixsavan.ixsavan

class teyapaymentmetadata {
    var payment_method_details: teyapaymentpayment_method_details? = null
}
