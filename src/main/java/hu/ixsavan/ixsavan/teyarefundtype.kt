/*
 * amount starts at zero and gateway_payment_id at null until set.
 */
package hu.ixsavan.ixsavan

/** Refund request body: the amount in minor units and the payment it refunds (Gson; JSON keys). */
class teyarefundtype {
    var amount: Int = 0
    var gateway_payment_id: String? = null
}
