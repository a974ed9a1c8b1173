/*
 * Holds four fields, and only termekkiszereles_id and termek_nev are Compose state, so only writes
 * to those two recompose their readers.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class menuteteltype {
    var almenu_nev: String = ""
    var almenu_termek: String = ""
    var termekkiszereles_id by mutableStateOf(0L)
    var termek_nev by mutableStateOf("")
}
