/*
 * Edits the switches that control daily closing printouts and stores them as one "szum_nyomtat"
 * setting. The constructor parses the stored text into thirteen 0/1 flags in szumma, the automatic
 * print flag in szumma_szumma and the chosen VAT ids in aktafak, after filling afalist from the
 * afa table. The Compose form toggles these state lists, and okgomb_Click writes them back in the
 * same three-line form before calling bezar(true), while vissza_Click calls bezar(false).
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

class napizarasszuro(private val ablak: FruitForm, private val bezar: (Boolean) -> Unit) {

    /**
     * Set once the dialog has closed, so a second Ok or back press neither saves again nor calls
     * bezar twice.
     */
    private var lezarva = false

    /**
     * Indexed 0 to 12, each entry 1 or 0; kapcsolo binds one checkbox to each index.
     */
    val szumma = mutableStateListOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    var szumma_szumma by mutableStateOf(1)
    val afalist = mutableStateListOf<Pair<Long, String>>()
    val aktafak = mutableStateListOf<Long>()

    init { napizarasszuroform_Loaded() }

    // "szum_nyomtat" setting: line 1 = switch flags, line 2 = selected VAT ids, line 3 = automatic print flag
    private fun napizarasszuroform_Loaded() { try {
        // A stored value of one line splits into two parts, so szumma_szumma falls back to 1; with
        // two stored lines the appended "1" becomes the third part and also reads as 1.
        val s = (App.beallitasok?.ertek("szum_nyomtat") ?: "") + "\n1"
        val szumnyom = s.split('\n')
        for (i in 0..10) szumma[i] = if (szumnyom[0].length > i && szumnyom[0][i] == '1') 1 else 0
        // Index 11 defaults to on when the flag line is shorter than 12 characters, e.g.
        // "0000000000" gives szumma[11] = 1.
        szumma[11] = if ((szumnyom[0].length > 11 && szumnyom[0][11] == '1') || szumnyom[0].length < 12) 1 else 0
        // Index 12 is 0 only when a 13th character exists and is not '1'; shorter flag lines give
        // 1.
        szumma[12] = if (szumnyom[0].length >= 13 && (szumnyom[0].length <= 12 || szumnyom[0][12] != '1')) 0 else 1

        afalist.clear()
        // Each label is "name (value%)", with the value passed through Math.ToString when it
        // parses as a number, otherwise the raw column text.
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT afa.afaid AS afaid, afa.afa_nev AS afa_nev, afa.afa_ertek AS afa_ertek FROM afa ORDER BY afa.afa_nev").use { c2 -> while (c2.moveToNext()) { val n = adatbazis.mezo(c2, "afa_ertek").toDoubleOrNull(); val ert = if (n != null) { hu.ixsavan.ixsavan.tableload.Math.ToString(n) ?: adatbazis.mezo(c2, "afa_ertek") } else { adatbazis.mezo(c2, "afa_ertek") }; afalist.add(Pair(globals.ertekl(c2, "afaid"), App.ekezetconvert(adatbazis.mezo(c2, "afa_nev") + " (" + ert + "%)"))) }}

        aktafak.clear()
        // Only stored ids that still exist in afalist are kept, each once, in stored order; empty
        // pieces such as a trailing comma are skipped.
        if (szumnyom.size > 1) for (a in szumnyom[1].split(',')) if (a != "") afalist.forEach { if (it.first.toString() == a && !aktafak.contains(it.first)) aktafak.add(it.first) }
        // A non-numeric third line gives 0, which turns automatic printing off.
        szumma_szumma = if (szumnyom.size > 2) { szumnyom[2].trim().toIntOrNull() ?: 0 } else 1

    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    fun szumma_1_Click(i: Int) { try {
        // Flips between 0 and 1; an index outside 0..12 throws and is reported through
        // globals.hiba.
        szumma[i] = 1 - szumma[i]

    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    fun szumma_Click() { try {
        szumma_szumma = 1 - szumma_szumma

    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    fun afalist_valaszt(kijeloltek: List<Long>) { try {
        aktafak.clear()
        aktafak.addAll(kijeloltek)
    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * lezarva is set only after the cache and the database were written, so a failure leaves the
     * dialog open for another try.
     */
    fun okgomb_Click() { if (lezarva) return; try {
        // Builds the three lines the loader parses, e.g. "1010000000001\n3,5\n1".
        var szum_nyomtat = szumma.joinToString("") { it.toString() } + "\n"
        szum_nyomtat += aktafak.joinToString(",") { it.toString() }
        szum_nyomtat += "\n" + szumma_szumma
        App.beallitasok?.put("szum_nyomtat", szum_nyomtat)
        val DB2 = adatbazis.kapcsolat()
        // When the UPDATE returns 0 a row is inserted, so the first save creates the setting.
        if (adatbazis.ExecuteNonQuery(DB2, "UPDATE settings SET modo = 2, value = ? WHERE var = 'szum_nyomtat'", szum_nyomtat) == 0) adatbazis.ExecuteNonQuery(DB2, "INSERT INTO settings (var, value, modo) VALUES ('szum_nyomtat', ?, 2)", szum_nyomtat)
        lezarva = true
        bezar(true)

    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }}

    /**
     * Closes without saving anything.
     */
    fun vissza_Click() { if (lezarva) return; lezarva = true; bezar(false) }

    @Composable fun felulet() {
        felugro(700, 590) {
            Box(Modifier.fillMaxSize().padding(10.dp).FruitHatter(2))
            Row(Modifier.fillMaxSize().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 90.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Switches appear in display order, not index order; each kapcsolo call names
                    // the szumma index it toggles.
                    sor { checkbox2(App.szava("Automatikus napi zárás nyomtatás:"), szumma_szumma == 1) { szumma_Click() }}
                    kapcsolo("Áruforgalmi elszámolás:", 12)
                    kapcsolo("Pénznemenkénti bontás:", 0)
                    kapcsolo("Kedvezmény:", 3)
                    kapcsolo("Személyzeti fogyasztás:", 4)
                    kapcsolo("Termék bontás:", 5)
                    kapcsolo("Kategória bontás:", 6)
                    Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = App.szava("ÁFA:"), modifier = Modifier.padding(end = 10.dp), color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Copies of both lists are passed; of the callback's arguments only the
                        // selected id list is used, and it replaces aktafak.
                        lenyilotobb(afalist.toList(), aktafak.toList(), Modifier.weight(1f)) { l, s -> afalist_valaszt(l) }
                    }
                }
                Spacer(Modifier.width(20.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    kapcsolo("ÁFA bontás:", 1)
                    kapcsolo("ÁFA alapú bontás:", 2)
                    kapcsolo("Forgalom pultonként:", 9)
                    kapcsolo("Forgalom emeletenként:", 10)
                    kapcsolo("Forgalom személyenként, fizettetés szerint:", 8)
                    kapcsolo("Forgalom személyenként, felütés szerint:", 7)
                    kapcsolo("Forgalom futáronként:", 11)
                }
            }
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 20.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                FeketeGomb(App.szava("Ok"), true, 150, 50) { okgomb_Click() }
            }
        }
    }

    @Composable private fun sor(tartalom: @Composable () -> Unit) {
        Box(Modifier.fillMaxWidth().padding(bottom = 5.dp), Alignment.TopStart) { tartalom() }
    }

    @Composable private fun kapcsolo(szoveg: String, i: Int) {
        sor { checkbox2(App.szava(szoveg), szumma[i] == 1) { szumma_1_Click(i) }}
    }
}
