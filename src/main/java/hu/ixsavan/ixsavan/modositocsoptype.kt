/*
 * A plain mutable record with an id, a name, count limits and a score.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class modositocsoptype {
    var id : Long = 0
    var nev : String = ""
    var mindarab : Int = 0
    var maxdarab : Int = 0
    var aktpont : Int = 0
    /**
     * Starts true, and it is the only snapshot-state field, so composables reading it update when
     * it changes.
     */
    var oke by mutableStateOf(true)
}
