/*
 * Plain id, name and unit fields plus two quantities held in Compose state, so editing either one
 * recomposes readers.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class bontastype {
    var rendelesid:Long=0
    var nev:String=""
    var kiszereles:String=""
    var termekdarab:Double by  mutableStateOf(0.0)
    var termekdarab2:Double by  mutableStateOf(0.0)
}
