/*
 * Immutable pair of a Long id and a name.
 */
package hu.ixsavan.ixsavan

class athelyezsortype(val id: Long, val nev: String)
