/*
 * Links a guest and a property group to the ids of the chosen properties.
 */
package hu.ixsavan.ixsavan

import java.util.ArrayList

class vendegtulajdonsagok {
  var tulajdonsagcsoportid : Long = 0L
  var vendeg_id : Int = 0
  val tulajdonsagid : ArrayList<Long> = arrayListOf()
}
