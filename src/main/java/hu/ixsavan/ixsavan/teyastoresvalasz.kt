/*
 * Wraps a nullable list of stores, which stays null until it is assigned.
 */
package hu.ixsavan.ixsavan

class teyastoresvalasz {
  var stores : List<teyastoresstorevalasz>? = null
}
