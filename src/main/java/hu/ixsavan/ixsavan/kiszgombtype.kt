/*
 * szoveg, aktiv and lathato are Compose state, so changing them recomposes readers, while kiszar
 * and both ids are plain fields.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class kiszgombtype {
    var szoveg: String by mutableStateOf("")
    var kiszar: Double = 0.0
    var termekkiszerelesid: Long = 0
    var termekid: Long = 0
    var aktiv: Int by mutableStateOf(0)
    var lathato: Boolean by mutableStateOf(false)
}
