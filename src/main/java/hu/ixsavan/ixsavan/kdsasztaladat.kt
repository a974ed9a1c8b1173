/*
 * Holds an optional Date, an Int count and twenty kdstermektype lists; init replaces the array's
 * starting nulls with empty lists before any read.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList
import java.util.Date

class kdsasztaladat {
    var minido: java.util.Date? = null

    var termek_darab: Int = 0

    val termekek: Array<ArrayList<kdstermektype>> = arrayOfNulls<ArrayList<kdstermektype>>(20) as Array<ArrayList<kdstermektype>>

    init {
        for (i: Int in 0 until 20) { termekek[i] = ArrayList() }
    }
}
