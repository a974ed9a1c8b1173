/*
 * Plain mutable holder for one table entry: a numeric id, a name and a string id.
 */
package hu.ixsavan.ixsavan

class szinkronfeladatok
{
    var tablaid_szam: Long = 0
    var tablanev : String = ""
    var tablaid: String = ""
}
