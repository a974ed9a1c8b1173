/*
 * Popup that links a product package row to an external product id. megnyit clears the inputs,
 * loads the first matches and shows felulet. Every edit to the search field reruns keres, and
 * tapping a result sets keresokijelolt through productSelectAction. ok_Click then stores the id on
 * that package and starts a sync. All fields felulet reads are snapshot state, so it recomposes
 * when they change.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Netpincér termékpárosítás: egy Netpincér termékazonosítóhoz a helyi kiszerelés (termek_kiszereles.netpincerazon)
class hazhoznetpincer(private val ablak: hazhozszallitas) {
    /**
     * termeknev joins the product name and the package text with a space; teljesar is ar parsed as
     * a number, or 0.0 when it is not numeric.
     */
    data class nptermektipus(val termekkiszerelesid: Long, val termeknev: String, val teljesar: Double)

    var lathato by mutableStateOf(false)
    var npazon by mutableStateOf("")
    var kereses by mutableStateOf("")
    val lista = mutableStateListOf<nptermektipus>()
    var keresokijelolt: nptermektipus? by mutableStateOf(null)

    fun megnyit() {
        npazon = ""
        kereses = ""
        keresokijelolt = null
        keres()
        lathato = true
    }

    fun keres() {
        try {
            // The list is cleared first, so a failed query leaves it empty or partly filled rather
            // than showing old results.
            lista.clear()
            // The search text is trimmed, passed through ekezetconvert_vissza and lowercased, then
            // wrapped in % for a substring match on lower(nev). The query returns at most 100
            // rows, ordered by name.
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT termekkiszerelesid, IFNULL(nev, '') AS termek_nev, IFNULL(kiszereles, '') AS kiszereles, IFNULL(ar, 0) AS ar FROM termek_kiszereles JOIN termek ON termekid = termek_id " +
                    "WHERE lower(nev) LIKE ? ORDER BY nev LIMIT 100", "%" + App.ekezetconvert_vissza(kereses.trim()).lowercase() + "%").use { c ->
                while (c.moveToNext()) lista.add(nptermektipus(globals.ertekl(c, "termekkiszerelesid"),
                    App.ekezetconvert(adatbazis.mezo(c, "termek_nev")) + " " + App.ekezetconvert(adatbazis.mezo(c, "kiszereles")), adatbazis.mezo(c, "ar").toDoubleOrNull() ?: 0.0))
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun ok_Click() {
        // The method silently returns when no row is selected or the id is blank.
        val t = keresokijelolt ?: return
        if (npazon.trim() == "") return
        // syncfel moves 1 to 2 and 3 to 4, and keeps 2, 4 and NULL. Because the CASE has no ELSE
        // branch, any other value, such as 0, becomes NULL. The id is stored trimmed.
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE termek_kiszereles SET syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END, netpincerazon = ? WHERE termekkiszerelesid = ?",
            npazon.trim(), t.termekkiszerelesid)
        // The sync runs on a new thread, so the popup closes without waiting; a null szinkronszerv
        // skips it.
        Thread { App.szinkronszerv?.szinkronazonnal() }.start()
        lathato = false
    }

    @Composable
    fun felulet() {
        if (!lathato) return
        felugro(600, 600) {
            Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.spacedBy(8.dp)) {
                bevitelimezo(App.szava("Netpincér termékazonosító:"), npazon, Modifier.fillMaxWidth()) { npazon = it }
                // Each keystroke both stores the text and reruns the query, and Enter reruns it as
                // well.
                bevitelimezo(App.szava("Keresés"), kereses, Modifier.fillMaxWidth(), onEnterHandler = { keres() }) { kereses = it; keres() }
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) { ProductSearchLazyColumn(lista, this@hazhoznetpincer) }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    FeketeGomb(App.szava("Ok"), width = 150, enabled = keresokijelolt != null) { ok_Click() }
                    // Cancel only hides the popup; megnyit resets the fields on the next opening.
                    FeketeGomb(App.szava("Mégsem"), width = 150) { lathato = false }
                }
            }
        }
    }
}

// Termék kijelölése a keresőlistában (ProductSearchLazyColumn)
internal fun productSelectAction(screen: hazhoznetpincer, t: hazhoznetpincer.nptermektipus): () -> Unit = { screen.keresokijelolt = t }
