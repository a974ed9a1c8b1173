/*
 * Pairs a providerID with one ntakjegytype, which stays null until assigned.
 */
package hu.ixsavan.ixsavan

class ntakjegyfulltype {

    var providerID: Int = 0

    var transaction: ntakjegytype? = null

}
