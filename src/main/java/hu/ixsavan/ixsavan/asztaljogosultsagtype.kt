/*
 * Id and name are plain fields, while the three Int fields are Compose state, so changing them
 * recomposes readers.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class asztaljogosultsagtype {
    var jogszintekid: Long = 0
    var jogszintnev: String = ""
    var nincsjoga: Int by mutableStateOf(0)
    var rendeles: Int by mutableStateOf(0)
    var fizetes: Int by mutableStateOf(0)
}
