/*
 * Mutable holder for one product row; every field starts empty or zero except rendelesido, which
 * starts at creation time.
 */
package hu.ixsavan.ixsavan

import java.util.Date

class kdstermektype {
    var termeknev: String = ""
    var modositok: String = ""
    val modositok_teljes: ArrayList<kds_modositoktype> = arrayListOf()
    var extramodos: String = ""
    var termekdb: Double = 0.0
    var allapot: Int = 0
    var sorkezd: Float = 0f
    var sorveg: Float = 0f
    /**
     * Set to the moment the object is created.
     */
    var rendelesido: Date = Date()
    var rendelesid: Long = 0
    var menu: Int = 0
    var pincer: String = ""
    var kategoria: String = ""
}
