/*
 * Holds an item's id and name; maxdarab is Compose state, so assigning it recomposes its readers.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class visszatermektype(  val termekid: Long, val termeknev: String, maxdarab: Int) {
    var maxdarab by  mutableStateOf(maxdarab)
}
