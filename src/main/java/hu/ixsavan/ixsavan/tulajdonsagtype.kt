/*
 * One selectable property; csekk is Compose state, so changing it triggers recomposition, while
 * the plain fields do not.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class tulajdonsagtype {
  var alaptul : Int = 0
  var tulajdonsagid : Long = 0L
  var tnev : String = ""
  var tvalid : Int = 1
  var csekk by mutableStateOf(false)
}
