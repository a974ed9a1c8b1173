/*
 * Wraps a nullable list of terminal entries, which stays null until assigned.
 */
package hu.ixsavan.ixsavan

class teyaterminalsvalasz {
  var terminals: List<teyaterminalsterminalvalasz>? = null
}
