/*
 * Describes one terminal by id, name and serial number, each nullable.
 */
package hu.ixsavan.ixsavan

class teyaterminalsterminalvalasz {
  var terminal_id: String? = null
  var terminal_name: String? = null
  var serial_number: String? = null
}
