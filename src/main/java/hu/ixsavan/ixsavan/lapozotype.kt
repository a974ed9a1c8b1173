/*
 * Holds three Compose state values, so composables reading them recompose on change; lathato
 * starts true.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class lapozotype {
    var szoveg: String by mutableStateOf("")
    var lathato: Boolean by mutableStateOf(true)
    var aktiv: Int by mutableStateOf(0)
}
