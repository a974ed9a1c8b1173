/*
 * Plain mutable pair of an Int id and a name.
 */
package hu.ixsavan.ixsavan

class emelettype {
    var emeletid=0
    var emeletnev=""
}
