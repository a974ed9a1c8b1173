/*
 * Shows a dialog that asks a user of high enough rank to approve an action by entering their PIN,
 * then reports the outcome through the kesz callback. The constructor loads the eligible users
 * once. The list buttons, the keypad and the Cancel button change the shared Compose state
 * (selected index, typed PIN, error flag), and felulet redraws from that state. A user must be
 * picked before the keypad is enabled. Only a matching PIN calls kesz(true), only Cancel calls
 * kesz(false), and a wrong PIN leaves the dialog open.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Kedvezmény jóváhagyása: a kedvezmény rangjának megfelelő (kisebb vagy egyenlő rangszámú) felhasználó a saját PIN-kódjával engedélyezi
class kedvezmenyjog(private val rank: Int, private val kesz: (Boolean) -> Unit) {
    /**
     * One eligible user. The pin is the stored password text with NULL read as an empty string,
     * and szamenter_Click compares the typed digits against it.
     */
    class pincertype(val userid: Long, val nev: String, val pin: String)

    /**
     * Filled once in init, ordered by name. It stays empty if the query fails, and then the dialog
     * can only be cancelled.
     */
    val pincerek = mutableStateListOf<pincertype>()
    /**
     * Index into pincerek. The value -1 means nobody is selected, which disables the keypad and
     * makes Enter do nothing.
     */
    var kijelolt by mutableStateOf(-1)
    var jelszo by mutableStateOf("")
    var hibas by mutableStateOf(false)

    init {
        try {
            // Only valid users whose rank level is at most the required rank are listed. For
            // example, with rank 3, users at levels 1, 2 and 3 appear and a level-4 user does not.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT userid, user.nev AS nev, IFNULL(password, '') AS password FROM user JOIN jog_szintek ON jogszintekid = jog_szint_id WHERE user.valid = 1 AND rank <= ? ORDER BY user.nev", rank).use { c ->
                while (c.moveToNext()) pincerek.add(pincertype(globals.ertekl(c, "userid"), App.ekezetconvert(adatbazis.mezo(c, "nev")), adatbazis.mezo(c, "password")))
            }
        } catch (ex: Exception) {
            // A failed load is only logged, and the dialog still opens with whatever rows were
            // read.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Picking another user throws away the digits already typed and the red error state, so a PIN
     * is never checked against the wrong person.
     */
    fun pincer_Click(i: Int) {
        kijelolt = i
        jelszo = ""
        hibas = false
    }

    fun szam_Click(g: String) {
        jelszo += g
        // Typing again after a failed attempt clears the red highlight.
        hibas = false
    }

    fun szamvissza_Click() {
        // Pressing backspace on an empty PIN is a no-op.
        if (jelszo.isNotEmpty()) jelszo = jelszo.substring(0, jelszo.length - 1)
    }

    /**
     * Enter is ignored while no user is selected. A wrong PIN sets the error flag and clears the
     * input so the user retypes from scratch. Only an exact string match calls kesz(true).
     */
    fun szamenter_Click() {
        val p = pincerek.getOrNull(kijelolt) ?: return
        if (p.pin != jelszo) {
            hibas = true
            jelszo = ""
            return
        }
        kesz(true)
    }

    fun megsem_Click() {
        kesz(false)
    }

    @Composable
    fun felulet() {
        felugro(620, 520) {
            Column(Modifier.fillMaxSize().padding(10.dp)) {
                Text(App.szava("Jóváhagyás szükséges"), Modifier.fillMaxWidth().padding(bottom = 10.dp), color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button stays pressed while its index equals kijelolt. Clicks are routed
                    // through KedvezmenyjogPincerLambda with the row index.
                    LazyColumn(Modifier.width(260.dp).fillMaxHeight().FruitHatter(2).padding(5.dp)) {
                        items(pincerek.size) { i ->
                            Box(Modifier.padding(vertical = 3.dp)) { FeketeGomb(pincerek[i].nev, true, 240, 45, kijelolt == i, onClick = KedvezmenyjogPincerLambda(this@kedvezmenyjog, i)) }
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // The field turns light red after a failed PIN check and shows one bullet
                        // per typed digit, never the digits themselves.
                        Box(Modifier.fillMaxWidth().height(50.dp).background(if (hibas) Color(0xFFFFC0C0) else Color.White).border(1.dp, Color.Black), contentAlignment = Alignment.Center) {
                            Text("•".repeat(jelszo.length), color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                        // A 4×3 keypad. The bottom row holds backspace, 0 and Enter.
                        for (sor in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("<", "0", "Enter"))) {
                            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                for (g in sor) Box(Modifier.weight(1f).fillMaxHeight()) {
                                    // Keys are enabled only once a user is selected. The "<" key
                                    // gets an empty label and the vissza flag, and Enter is
                                    // highlighted and translated. Clicks go through
                                    // KedvezmenyjogSzamLambda with the key text.
                                    FeketeGomb(when (g) { "<" -> ""; "Enter" -> App.szava("Enter"); else -> g }, kijelolt != -1, 0, 1000, fontsize = 24, szamgomb = g != "Enter", vissza = g == "<", kiemelt = g == "Enter",
                                        onClick = KedvezmenyjogSzamLambda(g, this@kedvezmenyjog))
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center) {
                    // Cancel is always enabled, even when no user could be loaded.
                    FeketeGomb(App.szava("Mégsem"), true, 150, 45, onClick = KedvezmenyjogMegsemLambda(this@kedvezmenyjog))
                }
            }
        }
    }
}
