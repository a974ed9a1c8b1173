/*
 * Pairs a providerID with an order that starts as a fresh ntakszamlaorder.
 */
package hu.ixsavan.ixsavan

class ntakszamla {

    var providerID: Int = 0

    var order: ntakszamlaorder = ntakszamlaorder()

}
