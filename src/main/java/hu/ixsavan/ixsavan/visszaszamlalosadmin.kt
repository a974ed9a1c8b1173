/*
 * Shows a modal panel that wraps the szerk editor and lets the user either merge in the previous
 * day's items or save the list for munkanapid. Both actions run their work on a background thread
 * and post the result back through ablak.runOnUiThread. The fut flag they share disables the
 * buttons and blocks a second start while work is running. Call megnyit before showing the panel
 * so that the editor is filled.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class visszaszamlalosadmin(
    private val ablak: FruitForm,
    private val munkanapid: Long,
    private val kesz: () -> Unit
) {
    val szerk = visszatermekszerkeszto()
    var elozonaplathato by mutableStateOf(true)
    /**
     * While this is true, both click handlers return at once and the Ok and "Előző nap +" buttons
     * are disabled.
     */
    var fut by mutableStateOf(false)

    fun megnyit() {
        szerk.feltolt(true)
    }

    fun elozonap_Click() {
        if (fut) return
        fut = true
        Thread {
            val elozoek = termekvisszasync.termekvisszaelozo()
            // fut is reset even when the result is null, so the button works again. The button is
            // hidden only after a successful merge, so the previous day can be added at most once.
            ablak.runOnUiThread {
                fut = false
                if (elozoek != null) {
                    szerk.elozonaphoz(elozoek)
                    elozonaplathato = false
                }
            }
        }.start()
    }

    fun ok_Click() {
        if (fut || munkanapid == -1L) return
        fut = true
        // The list is copied on the UI thread, so the background save never reads the editor's
        // live list.
        val lista = szerk.lista.toList()
        Thread {
            val ok = try {
                termekvisszasync.mentes(munkanapid, lista)
            } catch (ex: Exception) {
                // A failed save is logged and counted as false, so the panel stays open and can be
                // retried.
                globals.hiba(ex.message + globals.stacktrace(ex))
                false
            }
            ablak.runOnUiThread {
                fut = false
                if (ok) kesz()
            }
        }.start()
    }

    @Composable
    fun felulet() {
        Box(modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
            Box(modifier = Modifier.size(740.dp, 700.dp).FruitHatter(3), contentAlignment = Alignment.TopStart) {
                szerk.felulet(Modifier.fillMaxSize().padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp).FruitHatter(2).padding(10.dp))
                Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier.width(120.dp), contentAlignment = Alignment.TopStart) {
                        if (elozonaplathato) {
                            FeketeGomb(App.szava("Előző nap +"), !fut, 120, 45) { elozonap_Click() }
                        }
                    }
                    FeketeGomb(App.szava("Ok"), !fut, 120, 45) { ok_Click() }
                    // This button is always enabled, so it can close the panel while a thread is
                    // still running.
                    FeketeGomb(App.szava("Mégsem"), true, 120, 45) { kesz() }
                }
            }
        }
    }
}
