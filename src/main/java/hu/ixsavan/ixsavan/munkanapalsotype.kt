/*
 * A mutable snapshot of session state, from which two read-only labels are built on each read
 * through App.szava.
 */
package hu.ixsavan.ixsavan

class munkanapalsotype() {
    var muszzarenabled: Boolean = false
    var munkanapid : Long? = null
    var gepid: Long = 0
    var nyitas_ido: String = ""
    var nyitas_idov: Boolean = false
    var status:Int = 0
    var statusv: Boolean  = true
    var statusszin: Long = 0xff323232
    var kellzarni: Int = 0
    var szamolvissza: Int = 0
    var helyszinnev: String = ""
    var usernev: String = ""
    var vanemuszakszoev: String = ""

    /**
     * Joins the looked-up label and gepid with a space; gepid 3 gives the label followed by " 3".
     */
    val gepnev: String
        get() = App.szava("Terminál") + " " + gepid

    /**
     * Status 0 always gives the bare label; otherwise szamolvissza 5 appends " (5)", and zero or
     * less gives the bare label.
     */
    val muszakzarnev
        get() = when {
            status == 0 -> App.szava("Műszak zárás")
            szamolvissza > 0 -> App.szava("Műszak zárás") + " (" + szamolvissza + ")"
            else -> App.szava("Műszak zárás")
        }
}
