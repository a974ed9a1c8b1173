/*
 * Fields of a payment request; requested_amount starts as a fresh object, while every string
 * starts null.
 */
package hu.ixsavan.ixsavan

class teyapaymenttype {
  var store_id: String? = null
  var terminal_id: String? = null
  var transaction_type: String? = null
  var merchant_reference: String? = null
  var epos_instance_id: String? = null
  var requested_amount: teyapaymentrequested_amount = teyapaymentrequested_amount()
}
