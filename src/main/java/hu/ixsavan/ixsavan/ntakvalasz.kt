/*
 * Holds a single success flag that stays false until set.
 */
package hu.ixsavan.ixsavan

class ntakvalasz {

    var success: Boolean = false

}
