/*
 * Holds a table name, a table id and an idek string, all defaulting to empty.
 */
package hu.ixsavan.ixsavan

class tablatype
{
    var tablanev = ""
    var tablaid = ""
    var idek = ""

}
