/*
 * Shows a popup that lists open reservations from App.asztalform.tableverzum and lets the user
 * seat one of them at the table asztalid. The list is rebuilt from foglalasgridlista on every
 * recomposition, filtered by the kereso search text. A row click stores the choice in kijelolt,
 * and Ok sends a "SEAT" state change through foglalasallapot. The fut flag disables both buttons
 * while that request is pending. The lezarva flag makes sure bezar is called only once, with
 * sikeres as the result code.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Asztal hozzárendelése egy létező tableversum-foglaláshoz. Listából választunk,
 * majd Ok gombbal hozzárendeljük az asztalt a foglaláshoz.
 */
class tableversumpopupuj(private val ablak: FruitForm,
                         val asztalid: Long,
                         private val bezar: (Int) -> Unit
) {

    /**
     * Result code passed to bezar. It is set to 1 after a successful seat and to 0 on cancel, and
     * it stays unchanged when the request fails.
     */
    var sikeres = 0
    /**
     * Held in Compose state, so each keystroke recomposes felulet and refilters the list.
     */
    var kereso by mutableStateOf("")
    /**
     * The highlight compares by id, so a row stays selected after the list is rebuilt with new
     * objects.
     */
    var kijelolt: tableversumfoglalastype? by mutableStateOf(null)
    /**
     * True from the moment the seat request is sent until its callback runs. While it is true both
     * buttons are disabled and kisgomb_MouseUp returns early.
     */
    private var fut by mutableStateOf(false)

    /**
     * Keeps reservations with canceled == 0 and no tableId, matches the search text as a substring
     * of the name, and sorts the result by name. Both sides are lowercased and passed through
     * ekezetcsere before matching, so "KOV" finds a name containing "kov". Missing data or any
     * exception yields an empty list.
     */
    private fun foglalasgridlista(): List<tableversumfoglalastype> {
        return try {
            val data = App.asztalform?.tableverzum?.foglalasok?.data ?: return emptyList()
            val kereses = globals.ekezetcsere(kereso.lowercase())
            val uj = ArrayList<tableversumfoglalastype>()
            for (f in data) {
                if (f.canceled == 0 && f.tableId == null) {
                    // An empty search keeps every eligible reservation.
                    if (kereses != "") {
                        if (globals.ekezetcsere(f.name.lowercase()).indexOf(kereses) == -1) continue
                    }
                    uj.add(f)
                }
            }
            uj.sortBy { it.name }
            uj
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            emptyList()
        }
    }

    /**
     * Returns silently if nothing is selected or tableverzum is missing. On success the popup
     * closes with 1. On failure a message is shown and the popup stays open for another try.
     */
    fun kisgomb_MouseUp() {
        try {
            if (fut || lezarva) return
            val aktsor = kijelolt ?: return
            val tv = App.asztalform?.tableverzum ?: return
            var asztalnev = ""
            (adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT asztal.nev FROM asztal WHERE asztal.asztalid = ?", asztalid)).use {
                if (it.moveToFirst()) asztalnev = App.ekezetconvert(adatbazis.mezo(it, "nev"))
            }
            // Set before the asynchronous call so a second tap cannot send a duplicate request.
            fut = true
            tv.foglalasallapot(aktsor.id, "SEAT", asztalid) { ok ->
                fut = false
                if (ok) {
                    sikeres = 1
                    lezar()
                }
                else {
                    felugro.uzenet(ablak, "Hiba", "Sikertelen foglalás! Próbálja újra!", felugro.uzenetapp)
                }
            }
        } catch (e: Exception) {
            // Cleared here because an exception before the callback would otherwise leave both
            // buttons disabled.
            fut = false
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Guards lezar so that bezar runs at most once, even if Ok succeeds and cancel is also
     * triggered.
     */
    private var lezarva = false

    /**
     * Ignored while a request is pending, because its callback may still report success.
     */
    fun kisgomb_MouseUp_1() {
        try {
            if (fut) return
            sikeres = 0
            lezar()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun lezar() {
        if (lezarva) return
        lezarva = true
        bezar(sikeres)
    }

    @Composable
    fun felulet() {
        felugro(650, 720) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 70.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(end = 10.dp), contentAlignment = Alignment.TopEnd) {
                    bevitelimezo("", kereso, Modifier.width(200.dp), cimke = App.szava("Keresés"), textAlign = TextAlign.End, ikon = R.drawable.szurimage,
                        mezo_valt = { kereso = it })
                }

                // Recomputed on each recomposition, because it depends on kereso.
                val lista = foglalasgridlista()
                LazyColumn(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 10.dp)) {
                    // Each row is a full-width button, and tapping it only selects the
                    // reservation.
                    items(lista) { foglalas ->
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .requiredHeight(40.dp),
                            onClick = { kijelolt = foglalas },
                            shape = RoundedCornerShape(2.dp),
                            border = BorderStroke(2.dp, Color.DarkGray),
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (foglalas.id == kijelolt?.id) App.listakijeloltszin else Color.White
                            )
                        ) {
                            Text(foglalas.name, color = Color.Black)
                        }
                    }
                }
            }

            // Placed at the bottom of the popup box, inside the 70dp that the column leaves free
            // below itself.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Checks for a selection first and warns the user, instead of relying on
                // kisgomb_MouseUp's silent return.
                FeketeGomb(App.szava("Ok"), enabled = !fut, width = 150, height = 45,
                    onClick = {
                        if (kijelolt != null) kisgomb_MouseUp()
                        else felugro.uzenet(ablak, "Figyelem!", "Jelöljön ki egy foglalást!", felugro.uzenetapp)
                    }
                )

                // Cancel closes the popup with 0 through kisgomb_MouseUp_1.
                FeketeGomb(App.szava("Mégsem"), enabled = !fut, width = 150, height = 45,
                    onClick = { kisgomb_MouseUp_1() }
                )
            }
        }
    }

}
