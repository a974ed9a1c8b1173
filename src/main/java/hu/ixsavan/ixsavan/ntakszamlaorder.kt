/*
 * Mutable order data: rendelesTetelek and fizetesiInformaciok start non-null, the nullable strings
 * start null and both flags start false.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList

class ntakszamlaorder {

    var rendelesTetelek: ArrayList<rendelesTetelektype> = arrayListOf()

    var rendelesBesorolasa: String? = null

    var orderUID: String? = null

    var targynap: String? = null

    /**
     * rendelesKezdete and rendelesVege both start at a year-0001 timestamp with seven fraction
     * digits.
     */
    var rendelesKezdete: String = "0001-01-01T00:00:00.0000000"

    var rendelesVege: String = "0001-01-01T00:00:00.0000000"

    var helybenFogyasztott: Boolean = false

    var osszesitett: Boolean = false

    var osszesitettIndoklasa: String? = null

    var fizetesiInformaciok: fizetesiInformacioktype = fizetesiInformacioktype()

}
