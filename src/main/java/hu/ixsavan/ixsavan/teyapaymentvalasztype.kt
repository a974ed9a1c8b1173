/*
 * Payment record carrying the request's fields plus timestamps, status, identifiers and metadata;
 * every field is nullable and null until set.
 */
package hu.ixsavan.ixsavan

class teyapaymentvalasztype {
  var store_id: String? = null
  var terminal_id: String? = null
  var transaction_type: String? = null
  var merchant_reference: String? = null
  var epos_instance_id: String? = null
  var created_at: String? = null
  var updated_at: String? = null
  var status: String? = null
  var status_reason: String? = null
  var payment_request_id : String? = null
  var gateway_payment_id : String? = null
  var transaction_id : String? = null
  /**
   * Unlike the request type, the amount here starts null, so readers must check it before use.
   */
  var requested_amount: teyapaymentrequested_amount? = null
  var metadata : teyapaymentmetadata? = null
}
