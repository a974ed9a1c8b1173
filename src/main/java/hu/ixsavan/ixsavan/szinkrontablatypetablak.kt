/*
 * Plain holder for one table entry: name, id, field-name string and numeric type.
 */
package hu.ixsavan.ixsavan

class szinkrontablatypetablak
{
    var tablanev: String? = null
    var tablaid: String? = null
    var mezonevek: String? = null
    var tipus = 0
}
