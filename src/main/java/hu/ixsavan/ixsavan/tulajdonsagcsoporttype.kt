/*
 * A named property group for one guest; the list reference is fixed, but its contents can change.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList

class tulajdonsagcsoporttype {
  var idx : Int = 0
  var tulajdonsagcsoportid : Long = 0L
  var vendeg_id : Int = 0
  var vendeg_nev: String = ""
  var tcsnev : String = ""
  var tcstipus : Int = 1
  var tcsvalid : Int = 1
  val tulajdonsaglista: ArrayList<tulajdonsagtype> = arrayListOf()
}
