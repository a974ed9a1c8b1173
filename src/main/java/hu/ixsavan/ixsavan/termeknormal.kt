/*
 * Holds the state of one product button: fixed fields filled from data, and Compose-observed
 * fields that drive redraws. villant flashes the button for 300 ms. szurkul shows a quantity for
 * 1200 ms and also flashes. Both reset through a Handler shared by every instance, and the
 * villangen generation counter makes sure only the newest reset takes effect. frissit clears all
 * indicators at once and cancels any pending resets.
 */
package hu.ixsavan.ixsavan

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class termeknormal() {
    var afa_ertek = 0.0
    var afaid: Long = 0
    var drs: Int = 0
    var eafa_ertek = 0.0
    var elvmod: Long? = null
    var fokat: Long = 0
    var gombtipus: Int = 0
    var jegy: Int = 0
    var menu_id: Long? = null
    var oszlop: Int = 0
    var repohar: Int = 0
    var sor: Int = 0
    var szaggatott: Int = 0
    var szulo: Long = 0
    var termekkiszkapcs: Long? = null
    var termekszerviz: Int = 0
    var termekvissza: Int = 0
    var termekvisszatipus: Int = 0
    /**
     * Generation counter: each delayed reset captures it and does nothing if it has changed since.
     */
    private var villangen: Int = 0
    var meretx: Int = 1
    var merety: Int = 1
    var tipus: Int = 1
    var termekid: Long = -1
    var termekkiszerelesid: String = ""
    var kiszereles: kiszerelestype = kiszerelestype()
    var termeknev: String = ""
    var termeknev2: String = ""
    var termekar: String = ""
    var kapkedvez: Int = 1
    var kor_szam: Int = -1
    var termek_mod_kot: String = ""

    var tarifa: String = ""
    var szin: Color = Color.White
    var kep: String = ""

    var lathato by mutableStateOf(true)
    var valtozas by mutableStateOf(0)

    fun frissit() {
        // Bumping the counter first turns any pending reset into a no-op.
        villangen++
        villanas = false
        darabmutat = false
        mutatottdarab = 0.0
        // Incrementing valtozas makes observers redraw even when no other field changed.
        valtozas++
    }


    var nyomva by mutableStateOf(false)
    var villanas by mutableStateOf(false)
    var darabmutat by mutableStateOf(false)
    var mutatottdarab by mutableStateOf(0.0)
    fun villant() {
        villangen++
        val gen = villangen

        villanas = true

        // the delayed reset only applies if no newer flash started meanwhile
        villanaskezelo.postDelayed({
            if (gen == villangen) {
                villanas = false
            }
        }, 300)
    }

    fun szurkul(darab: Double) {
        mutatottdarab = darab
        villant()
        // This is read after villant, so it matches that flash's generation. A later villant or
        // frissit also cancels the quantity hide.
        val gen = villangen
        darabmutat = darab > 0.0
        villanaskezelo.postDelayed({
            if (gen == villangen) {
                darabmutat = false
            }
        }, 1200)
    }
    companion object {
        /**
         * It uses the main looper, so the resets update Compose state on the UI thread.
         */
        private val villanaskezelo = Handler(Looper.getMainLooper())

    }
}
