/*
 * A key missing from the reply leaves its field null.
 */
package hu.ixsavan.ixsavan

/** Refund reply: SUCCESSFUL status and the refund's transaction id (Gson; JSON keys). */
class teyarefundvalasztype {
    var status: String? = null
    var transaction_id: String? = null
}
