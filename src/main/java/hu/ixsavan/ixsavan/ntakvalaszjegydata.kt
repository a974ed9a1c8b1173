/*
 * Holds one nullable tranzakcioAzonosito, null until assigned.
 */
package hu.ixsavan.ixsavan

class ntakvalaszjegydata {

    var tranzakcioAzonosito: String? = null

}
