/*
 * Holds card payment details from the terminal, each field nullable when absent in JSON.
 */
package hu.ixsavan.ixsavan

class teyapaymentpayment_method_details {
    var card: teyapaymentpaymentcard? = null
    var application_id: String? = null
    var authorisation_code: String? = null
    var response_code: String? = null
}
