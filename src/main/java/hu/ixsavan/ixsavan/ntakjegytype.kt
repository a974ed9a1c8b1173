/*
 * A new instance starts with empty lists, tranzakcioAzonosito "AUTO", ertekesitesiCsatorna
 * "HELYSZINI" and a year-0001 tranzakcioIdopontja.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList

class ntakjegytype {
    var touristCardId: String? = null

    var fizetesiModok: ArrayList<fizetesiModoktype> = ArrayList()

    var latogatoiAdatok: latogatoiAdatoktype = latogatoiAdatoktype()

    var eladottJegyek: ArrayList<eladottJegyektype> = ArrayList()

    var egyebTetelek: ArrayList<String> = ArrayList()

    var tranzakcioAzonosito: String? = "AUTO"

    var tranzakcioIdopontja: String = "0001-01-01T00:00:00.0000000"

    var ertekesitesiCsatorna: String? = "HELYSZINI"
}
