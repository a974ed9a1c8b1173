/*
 * Both fields stay null until Gson or a caller sets them.
 */
package hu.ixsavan.ixsavan

/** The requested amount of a card payment: total with the tip, and the tip, in the units teya.payment sets. */
class teyapaymentrequested_amount {
    var amount: Int? = null
    var tip: Int? = null
}
