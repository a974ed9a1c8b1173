/*
 * A mutable record with an id, a name, amounts, a price and count limits, plus an optional link to
 * a group with its name and colour.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class modositoktype {
    var modositoid : Long = 0
    var modosito_nev : String = ""
    var modosito_mennyiseg : Double = 0.0
    /**
     * Defaults to 1.0, while every other numeric field starts at zero.
     */
    var termekdarab : Double = 1.0
    var felar : Double = 0.0
    /**
     * The only Compose state here, so changing it recomposes readers and plain fields do not.
     */
    var aktdarab by mutableStateOf(0)
    var maxdarab : Int = 0
    var mindarab: Int = 0
    var modosito_tipus: Int = 0
    /**
     * Stays null until a group id is assigned.
     */
    var modositocsid : Long? = null
    var modcsoportnev: String = ""
    /**
     * Defaults to opaque grey, with red, green and blue each 153 on the 0–255 scale.
     */
    var modcsopszin: Color = Color(153, 153, 153)

}
