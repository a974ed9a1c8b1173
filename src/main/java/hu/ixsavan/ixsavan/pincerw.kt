/*
 * Plain mutable record for one user, where kepresource maps the picture number to a drawable.
 */
package hu.ixsavan.ixsavan

class pincerw {
    var userid:Long=0
    var pincernev: String=""
    var idx: Int=-1
    var jog_szint_id: Long=-1
    var maxfiz: Double? =null
    var jogok: String=""
    var pin: String=""
    var demouser: Int=0
    var aktiv: Int=0
    var kep:Int = -1
    /**
     * Values 2 to 6 map to kep2 through kep6, and any other value, including the default -1, gives
     * kep1.
     */
    fun kepresource():Int{
        var retval: Int
        when(kep){
            2-> retval =  R.drawable.kep2
            3-> retval =  R.drawable.kep3
            4-> retval =  R.drawable.kep4
            5-> retval =  R.drawable.kep5
            6-> retval =  R.drawable.kep6
            else -> retval = R.drawable.kep1
            }
        return retval
    }
}
