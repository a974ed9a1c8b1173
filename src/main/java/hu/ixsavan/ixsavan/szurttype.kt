/*
 * Holds a product id, a description and an integer type, all as mutable constructor properties.
 */
package hu.ixsavan.ixsavan

class szurttype(var termekid : Long, var leiras : String, var tipus : Int)
{

}
