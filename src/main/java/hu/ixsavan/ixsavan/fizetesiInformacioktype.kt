/*
 * Holds an integer total and a list of fizetesiModoktype entries that starts empty.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList

class fizetesiInformacioktype {
    var rendelesVegosszegeHUF:Int=0
    var fizetesiModok:ArrayList<fizetesiModoktype> = ArrayList()
}
