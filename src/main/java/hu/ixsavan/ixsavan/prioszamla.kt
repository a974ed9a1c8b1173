/*
 * Shows a modal Compose form for an adoszam and a name and address, and can fill the address from
 * a lookup. The fields are mutableState properties, so felulet() recomposes whenever a field
 * callback or the lookup result changes them. Each edit of adoszam goes through adoszam_valt. Once
 * it holds 11 digits, a 500 ms Handler delay runs adoszamcheck on the main thread. That method
 * calls navadoszam on a worker thread and writes the result back via runOnUiThread. OK hands this
 * instance to kesz and Cancel hands null, and both first cancel any pending delayed lookup.
 */
package hu.ixsavan.ixsavan

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * kesz receives the filled instance on OK or null on Cancel; the caller reads the field values
 * from the instance it gets.
 */
class prioszamla(
    private val ablak: FruitForm,
    private val kesz: (prioszamla?) -> Unit
) {
    var adoszam  by mutableStateOf("")
    var nev      by mutableStateOf("")
    var ira      by mutableStateOf("")
    var varos    by mutableStateOf("")
    var utca     by mutableStateOf("")
    var hazszam  by mutableStateOf("")
    var keres    by mutableStateOf(false)

    /**
     * With no adoszam, the form needs name, city, street and ira, but hazszam may stay empty. With
     * an adoszam, only its length counts: "1234" gives false even with a full address, and 11
     * digits gives true even with empty fields.
     */
    val okenabled: Boolean
        get() = if (adoszam.isEmpty()) nev != "" && varos != "" && utca != "" && ira != ""
                else adoszam.length == 11

    /**
     * Holds the number the last lookup was started for, so the same number is not queried twice;
     * it is cleared when the number drops below 11 digits, so retyping it queries again.
     */
    private var elozokereses = ""
    /**
     * Bound to the main looper, so the delayed lookup runs on the UI thread, like every other read
     * and write of the Compose state.
     */
    private val idozito = Handler(Looper.getMainLooper())
    private val kereso = Runnable { adoszamcheck() }

    fun adoszam_valt(uj: String) {
        // Non-digits are dropped before truncating. For example, "12345678-1-42" becomes
        // "12345678142", which is 11 digits.
        adoszam = uj.filter { it.isDigit() }.take(11)
        // Each keystroke cancels the pending lookup, so the 500 ms delay restarts from the last
        // edit.
        idozito.removeCallbacks(kereso)
        // the lookup only starts once typing has paused for a moment
        if(adoszam.length == 11)
            idozito.postDelayed(kereso, 500)
        else
            elozokereses = ""
    }

    private fun adoszamcheck() {
        try {
            // A lookup that is still running blocks a new one here; its result handler calls this
            // method again to catch up with later edits.
            if(adoszam.length != 11 || elozokereses == adoszam || keres) return
            // Here elozokereses is not set, so every later pause on an 11-digit number logs the
            // error again.
            if(!navadoszam.elerheto()) {
                globals.hiba("prioszamla: az adószám-lekérdezéshez nincs számlázz.hu kulcs (Beállítások: szamlazzhu), kézi kitöltés")
                return
            }
            // Set before the thread starts, so a repeated delayed call for the same number returns
            // at the guard above.
            elozokereses = adoszam
            val keresett = adoszam
            keres = true
            Thread({
                val r = navadoszam.lekeres(keresett)
                // Compose state is written only on the UI thread. A result that arrives after the
                // number was edited is dropped, and the current number is looked up instead.
                ablak.runOnUiThread {
                    keres = false
                    if(keresett != adoszam)
                        // The number changed while the query ran. The call starts a new lookup
                        // only if the current number is 11 digits long, because elozokereses still
                        // holds the old one.
                        adoszamcheck()
                    else if(r == null)
                        // elozokereses keeps the failed number, so it is retried only after the
                        // number is changed and typed again.
                        App.uzenet(ablak, App.szava("Adatok lekérése sikertelen!"), null)
                    else {
                        // Overwrites every address field, including any the user had already
                        // typed.
                        nev = r.nev
                        varos = r.varos
                        ira = r.ira
                        utca = r.utca
                        hazszam = r.hazszam
                    }
                }
            }, "prioszamla").start()
        } catch (ex: Exception) {
            // Cleared here, or OK and every later lookup would stay blocked after the thread
            // failed to start.
            keres = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun ok_Click() {
        // Checked again besides the button's enabled flag, so a click that lands while a lookup is
        // running does nothing.
        if(okenabled && !keres) {
            // Stops a scheduled lookup from firing after the form has been handed back.
            idozito.removeCallbacks(kereso)
            kesz(this)
        }
    }

    fun megsem_Click() {
        idozito.removeCallbacks(kereso)
        kesz(null)
    }

    @Composable
    fun felulet() {
        // Covers the screen with a half-transparent dark layer behind the 640×470 dp panel.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(640.dp, 470.dp)
                    .FruitHatter(3),
                contentAlignment = Alignment.TopStart
            ) {
                // The 70 dp bottom padding keeps the fields clear of the button row aligned to the
                // panel's bottom.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp)
                        .FruitHatter(2)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // Only this field goes through adoszam_valt for filtering and the delayed
                    // lookup; the others assign their state directly.
                    bevitelimezo(
                        fejlec_felirat = App.szava("Adószám:"),
                        szoveg = adoszam,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        keyboardType = KeyboardType.Number,
                        textAlign = TextAlign.Start,
                        mezo_valt = { adoszam_valt(it) }
                    )

                    bevitelimezo(
                        fejlec_felirat = App.szava("Név:"),
                        szoveg = nev,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        textAlign = TextAlign.Start,
                        mezo_valt = { nev = it }
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 1 to 1.6 weights split the row width between the short and the long
                        // field, after the 10 dp gap.
                        bevitelimezo(
                            fejlec_felirat = App.szava("Irsz:"),
                            szoveg = ira,
                            modifier = Modifier.weight(1f).height(50.dp),
                            textAlign = TextAlign.Start,
                            mezo_valt = { ira = it }
                        )
                        bevitelimezo(
                            fejlec_felirat = App.szava("Város:"),
                            szoveg = varos,
                            modifier = Modifier.weight(1.6f).height(50.dp),
                            textAlign = TextAlign.Start,
                            mezo_valt = { varos = it }
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        bevitelimezo(
                            fejlec_felirat = App.szava("Utca:"),
                            szoveg = utca,
                            modifier = Modifier.weight(1.6f).height(50.dp),
                            textAlign = TextAlign.Start,
                            mezo_valt = { utca = it }
                        )
                        bevitelimezo(
                            fejlec_felirat = App.szava("Házszám:"),
                            szoveg = hazszam,
                            modifier = Modifier.weight(1f).height(50.dp),
                            textAlign = TextAlign.Start,
                            mezo_valt = { hazszam = it }
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // OK stays disabled during a lookup, so the form cannot close while the fields
                    // are about to be overwritten.
                    FeketeGomb(szoveg = App.szava("Ok"), enabled = okenabled && !keres, width = 150, height = 50) { ok_Click() }
                    FeketeGomb(szoveg = App.szava("Mégsem"), enabled = true, width = 150, height = 50) { megsem_Click() }
                }

                // Drawn last, so the spinner sits over the panel's centre while keres is true.
                if(keres) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
