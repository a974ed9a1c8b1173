/*
 * Shows a 300 by 196 popup where a guest's name can be edited and the dialog closed by one of
 * three buttons. Each button handler stores a result code in siker and then passes the instance to
 * the kesz callback, so the caller reads siker and vendegnev from it. The codes are 0 for Ok, 1
 * for Mégsem and 2 for guest payment.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class vendegfizet(private val f: termekfelutes, val aktivvendeg: Int, nev0: String, private val kesz: (f: vendegfizet) -> Unit) {
    /**
     * Held as Compose state so the name field redraws as the user types; it starts as nev0.
     */
    var vendegnev by mutableStateOf(nev0)
    var siker = 0
    var valt = 0

    fun nagygomb_Click() {
        // Both rights must be nonzero; otherwise the click does nothing and kesz is not called, so
        // the dialog stays open.
        if (jogos.fizetes == 0) return
        if (f.asztalfizetesjog == 0) return
        siker = 2
        kesz(this)
    }

    @Composable
    fun felulet() {
        felugro(300, 196) {
            Column(Modifier.fillMaxSize().padding(10.dp).FruitHatter(2).padding(horizontal = 10.dp)) {
                bevitelimezo(App.szava("Név:"), vendegnev, Modifier.fillMaxWidth(), textAlign = TextAlign.Start, mezo_valt = { vendegnev = it }, onFocusLost = { })
                // Only jogos.fizetes decides visibility; the Box keeps its space at alpha 0, so
                // the layout does not shift, and asztalfizetesjog is checked only on click.
                val fizethet = jogos.fizetes != 0
                Box(Modifier.fillMaxWidth().alpha(if (fizethet) 1.0f else 0.0f)) {
                    // the payment button is hidden and disabled without the payment right
                    FeketeGomb(App.szava("Vendég fizet"), fizethet, 0, 50, false, 0, false, true, onClick = { nagygomb_Click() })
                }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1F)) {
                        // Ok goes to nem_Click, which sets siker to 0.
                        FeketeGomb(App.szava("Ok"), true, 0, 50, onClick = this@vendegfizet::nem_Click)
                    }
                    Box(Modifier.weight(1F)) {
                        // Mégsem goes to igen_Click, which sets siker to 1.
                        FeketeGomb(App.szava("Mégsem"), true, 0, 50, onClick = this@vendegfizet::igen_Click)
                    }
                }
            }
        }
    }

    fun nem_Click() {
        siker = 0
        kesz(this)
    }

    fun igen_Click() {
        siker = 1
        kesz(this)
    }
}
