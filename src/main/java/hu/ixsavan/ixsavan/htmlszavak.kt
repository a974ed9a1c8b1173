/*
 * Plain mutable holder of two strings and two integers, all defaulted.
 */
package hu.ixsavan.ixsavan

class htmlszavak(var szo: String = "", var param: String = "", var kezd: Int = 0, var hossz: Int = 0)
