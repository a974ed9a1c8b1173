/*
 * Settings screen for four connection keys. onCreate copies each value from App.beallitasok into a
 * state map, the Compose form edits that map, and Ok hands it to mentes, which writes every key to
 * the settings table and restarts the app. Mégsem just finishes the activity, so any edits are
 * discarded.
 */
package hu.ixsavan.ixsavan

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Adatbázis- és kapcsolatbeállítások (settings: serverip, adatbazis, apikey, gepid); a login képernyő 9987-es kódja nyitja. */
class dbsettings : FruitForm() {

    /**
     * These serve both as the on-screen labels and as the var keys in the settings table, listed
     * in display order.
     */
    private val mezok = arrayOf("serverip", "adatbazis", "apikey", "gepid")
    /**
     * Snapshot state map, so each keystroke recomposes only through this map; every key is filled
     * before setContent runs.
     */
    private val ertekek = mutableStateMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globals.aktstack = "dbsettings"
        // Both a null App.beallitasok and a null value for the key give "".
        for (m in mezok) ertekek[m] = App.beallitasok?.ertek(m) ?: ""
        setContent {
            Box(Modifier.fillMaxSize().background(Color(0xFF333333)), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.padding(top = 60.dp).width(460.dp).background(Color.White).padding(20.dp)) {
                    for (m in mezok) {
                        Text(m, Modifier.padding(start = 10.dp, top = 10.dp), color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        bevitelimezo("", szoveg = ertekek[m] ?: "", mezo_valt = { ertekek[m] = it },
                            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        FeketeGomb(szoveg = App.szava("Ok"), width = 133) { mentes() }
                        FeketeGomb(szoveg = App.szava("Mégsem"), width = 133) { finish() }
                    }
                }
            }
        }
    }

    /** Beírja a beállításokat, majd újraindít, hogy az új kapcsolat és gépazonosító érvényre jusson. */
    private fun mentes() {
        try {
            val DB2 = adatbazis.kapcsolat()
            // Values are trimmed before saving. UPDATE only changes existing rows, so a key
            // without a settings row is not created. An exception on any key stops the loop there,
            // skips ujraindit and is reported through globals.hiba with its stack trace.
            for (m in mezok) adatbazis.ExecuteNonQuery(DB2, "UPDATE settings SET value = ? WHERE var = ?", (ertekek[m] ?: "").trim(), m)
            App.ujraindit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
