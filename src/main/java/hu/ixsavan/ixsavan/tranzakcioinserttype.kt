/*
 * Transaction row for insertion. The caller sets amount, type and linked ids, while the user,
 * machine, location and workday ids are copied from globals and App companion values when the
 * object is built.
 */
package hu.ixsavan.ixsavan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class tranzakcioinserttype(

) {
  var asztalrendeles_id: Long? = null
  var kiegyenlitendo: Int = 0
  var osszeg: Double = 0.0
  var tranzakcio_tipus: Int = 0
  var ugyfel_id: Long= 0
  var vt_penznem: Long = 0
  var user_id:Long = globals.userid
  var gep_id:Long = App.Companion.gepid
  var helyszin_id: Long = App.Companion.helyszin
  var vt_munkanap_id:Long = App.Companion.aktmunkanap
  /**
   * Stamped once at construction, in UTC rather than local time.
   */
  var datum:String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date())
}
