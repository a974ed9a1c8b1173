package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import hu.ixsavan.ixsavan.tableload.Math.Round
import hu.ixsavan.ixsavan.tableload.Math.ToString
import hu.ixsavan.ixsavan.tableload.fizetestype

class fizetes(
    private val f: termekfelutes
) {

    private var elvaltborravalo = 0.0
    private var fizetendoosszeg = 0.0
    private var fizetendoosszeg_total = 0.0
    private var kuponkedvezmeny = 0.0
    private var maxosszegkedv = 0.0
    private var vipegyenlegertek = 0.0
    private var viplimitertek = 0.0

    private val fizeteslist = mutableStateListOf<fizetestype>()

    /**
     * Input uses a comma decimal separator. Empty or unparsable input counts as 0.
     */
    private fun szamertek() : Double{
        val res = fizetosszeg.replace(',', '.').toDoubleOrNull()
        return res ?: 0.0
    }

    // The first line holds one digit per block, the third line the highlight values separated by commas
    private fun szamlarendez(mit: String): Int {
        try {
            val sor = b.ertek("szamlarendez").split('\n')
            when (mit)
            {
                "fejlec" -> return Integer.parseInt(sor[0].substring(0,1))
                "lablec" -> return Integer.parseInt(sor[0].substring(3,4))
                "fejlec2" -> return Integer.parseInt(sor[0].substring(1,2))
                "forintkiemeles" -> if(sor.size>=3) return Integer.parseInt(sor[2].split(',')[0].trim())
                "eurokiemeles" -> if(sor.size>=3) return Integer.parseInt(sor[2].split(',')[1].trim())
                "szamlainfo" -> return Integer.parseInt(sor[0].substring(2,3))
                else -> return 0
            }
        }
        catch (ex: Exception) { }
        return 0
    }

    var fejleckep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var fejlec2kep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var szamlainfokep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))
    var lableckep: Pair<AnnotatedString, TextAlign> by mutableStateOf(Pair(AnnotatedString(""), TextAlign.Center))

    private fun szamlakepfrissit() {
        try {
            val DB2: SQLiteDatabase? = adatbazis.kapcsolat()
            val vipfizet =
                fizeteslist.filter { it.penznem == 2L }.sumOf { it.osszeg }
            // The next invoice number is one more than the invoices already on the order. With no
            // data it is 1.
            val szamlakid =
                (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L

            fun kep(mezo: String): Pair<AnnotatedString, TextAlign> =
                htmlszoveg.kepernyore(
                    globals.szamlakepcsere(
                        b.ertek(mezo), f.asztalnev, null, szamlakid
                        , f.asztalrendelesid, fizetendoosszeg, vipfizet
                        , aktivnyelv, 0.0, DB2), szamlarendez(mezo)
                )

            fejleckep = kep("fejlec")
            fejlec2kep = kep("fejlec2")
            szamlainfokep = kep("szamlainfo")
            lableckep = kep("lablec")
        } catch (ex: Exception)
        { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    val penzgombok = mutableStateListOf<penznemtype>()

    private val osszegkedvgomb = 12

    fun penzgomb0_Click(i:Int) {
        try {
            val akt_fiz_eszk_id = penzgombok.getOrNull(i)

            if (akt_fiz_eszk_id == null) return
            if (!akt_fiz_eszk_id.tamogatott) return

            // Pressing the button that is already active fills in the rest still owed. Pressing
            // another button only switches to it and selects its last row.
            if (i == aktivgomb) {
                var fizetett = 0.0
                // Rows of the pressed method are skipped, so its own row is recalculated rather
                // than counted twice.
                fizeteslist.forEach {
                    if (it.penznem != akt_fiz_eszk_id.fizetoeszkozid)
                        fizetett += Round(it.arfolyam * it.osszeg,
                            App.alappenzkerek)
                }
                // Nothing is suggested once the other methods already cover the total plus the
                // tip.
                if (fizetett < fizetendoosszeg_total + elvaltborravalo) {
                    if ((App.alappenznem == " Ft" || App.alappenznem == " Eu")
                        && (akt_fiz_eszk_id.fizetoeszkozid != 0L)
                    )
                        vegosszegkitesz()
                    // Remainder still owed in the currency of the pressed button, rounded to 2
                    // decimals. E.g. 10000 owed, 0 paid, no coupon, rate 400 gives 25.00.
                    var x = Round((fizetendoosszeg_total + elvaltborravalo - fizetett
                            - kuponkedvezmeny) / akt_fiz_eszk_id.arfolyam,2)
                    // raise the amount until after conversion it covers the remaining total
                    while (Round(akt_fiz_eszk_id.arfolyam * x, App.alappenzkerek)
                        < fizetendoosszeg_total - fizetett - kuponkedvezmeny
                    ) x += 0.01
                    // Method 2 is capped at its balance plus its limit, so the suggested amount
                    // may leave part of the total unpaid.
                    if (akt_fiz_eszk_id.fizetoeszkozid == 2L && x > vipegyenlegertek + viplimitertek) x =
                        vipegyenlegertek + viplimitertek
                    // Button 12 can never suggest more than maxosszegkedv.
                    if (i == osszegkedvgomb && x > maxosszegkedv) x = maxosszegkedv
                    fizetosszeg = ToString(x).replace('.',',')
                    fizetesgridfrissit()
                }
            }
            else {
                aktivgomb = i
                val gridsor = fizeteslist.getOrNull(kijeloltsor)

                // If the selected row belongs to another method, selection moves to this method's
                // last row, or to none (-1) if it has no row, and the input then clears.
                if (gridsor == null || gridsor.penznem != akt_fiz_eszk_id.fizetoeszkozid) {
                    kijeloltsor = fizeteslist.indexOfLast { it.penznem == akt_fiz_eszk_id.fizetoeszkozid }
                    fizetesgrid_SelectionChange()
                }
                vegosszegkitesz()
            }
        }
        catch (ex: Exception)
        { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun fizetesgrid_valaszt(i: Int) {
        // Tapping the selected row again clears the selection.
        kijeloltsor = if (kijeloltsor == i) -1
            else i
        fizetesgrid_SelectionChange()
    }

    private fun fizetesgrid_SelectionChange() {
        val gridsor = fizeteslist.getOrNull(kijeloltsor)
        if (gridsor != null) {
            fizetosszeg = ToString(gridsor.osszeg).replace('.',',')
            // Selecting a row also switches the active button to that row's method, if that method
            // still has a button.
            if (aktpenznem()?.fizetoeszkozid != gridsor.penznem) {
                val g = penzgombok.indexOfFirst { it.fizetoeszkozid == gridsor.penznem }
                if (g != -1) aktivgomb = g
            }
        }
        else fizetosszeg = ""
    }

    /**
     * With no row selected, the input opens a new row for the active method and selects it.
     * Otherwise it overwrites the selected row's amount. The paid total is then rebuilt from every
     * row at its rate.
     */
    private fun fizetesgridfrissit() {
        val akt_fiz_eszk_id = aktpenznem() ?: return
        var gridsor = fizeteslist.getOrNull(kijeloltsor)
        if (gridsor == null) {
            gridsor = fizetestype().apply {
                osszeg = szamertek()
                hosszunev = akt_fiz_eszk_id.hosszunev + ":"
                rovidnev = akt_fiz_eszk_id.rovidnev
                penznem = akt_fiz_eszk_id.fizetoeszkozid
                alappenznem = akt_fiz_eszk_id.alappenznem
                arfolyam = akt_fiz_eszk_id.arfolyam
            }
            fizeteslist.add(gridsor)
            kijeloltsor = fizeteslist.size - 1
        }
        else gridsor.osszeg = szamertek()
        var fizetett = 0.0
        fizeteslist.forEach {
            fizetett += Round(it.arfolyam * it.osszeg, App.alappenzkerek)
        }
        vegosszegkitesz()
        fizetesosszeg = fizetett
        // Bumped on each change to the payment list so observers recompute.
        valtozas++
    }

    fun szam1_Click(szam: String) {
        // A leading zero is ignored.
        if (szam != "0" || fizetosszeg != "") {
            fizetosszeg = fizetosszeg + szam
            fizetesgridfrissit()
        }
    }

    fun szam00_Click() {
        // "00" is accepted only after at least one digit.
        if (fizetosszeg != "") {
            fizetosszeg = fizetosszeg + "00"
            fizetesgridfrissit()
        }
    }

    fun tizedes_Click() {
        // Only one decimal separator is allowed, whether comma or dot.
        if (!fizetosszeg.contains(',') && !fizetosszeg.contains('.')) {
            fizetosszeg = fizetosszeg + ","
            fizetesgridfrissit()
        }
    }

    fun vissza_Click() {
        if (fizetosszeg != "") {
            fizetosszeg = fizetosszeg.substring(0, fizetosszeg.length - 1)
            fizetesgridfrissit()
        }
    }

    /**
     * Deletes the selected row. Because the selection is reset to -1 first, the input is then
     * cleared.
     */
    fun nagygomb_Click() {
        val i = kijeloltsor
        if (i >= 0 && i < fizeteslist.size) {
            kijeloltsor = -1
            fizeteslist.removeAt(i)
            var fizetett = 0.0
            fizeteslist.forEach {
                fizetett += Round(it.arfolyam * it.osszeg, App.alappenzkerek)
            }
            fizetesosszeg = fizetett
            fizetesgrid_SelectionChange()
            vegosszegkitesz()
            valtozas++
        }
    }

    fun borravalogomg_Click(visszajaro:Boolean, mentes : Boolean = true) {

        visszajaroaktiv = visszajaro
        borravalocimke = App.szava( if (visszajaro) "Visszajáró:" else "Borravaló:")

        if(!visszajaro && b.ertek("elvartborravalo")=="1")
            elvborlathato = true
        else {
            // Without a visible expected tip, any set expected-tip percentage is reset to 0.
            if(elvborszaz!=0) elvbor_valt(0)
            elvborlathato = false
        }

        var ertek: String = "1"

        if(!visszajaro) ertek = "0"

        // The setting is written to memory and the database only when it changed. Pass mentes =
        // false to switch the display without saving.
        if(mentes && b.ertek("visszajaro") != ertek){
            b["visszajaro"] = ertek
            try {
                adatbazis.ExecuteNonQuery(
                    adatbazis.kapcsolat(),
                    "UPDATE settings SET modo = 1, value = ? WHERE var = 'visszajaro'",
                    ertek
                )
            }  catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }
    }

    var prioszamlaablak by mutableStateOf<prioszamla?>(null)
    var szamlazzablak by mutableStateOf<szamlazzhuszamla?>(null)

    private fun priorszamla() : Boolean {
        // The listed register types support this invoice only when a barcode register port is also
        // set.
        return setOf("3", "6", "11", "14", "15").contains(b.ertek("penztartipus")) &&
                b.ertek("vonalkodpenztarport") != ""
    }

    fun szamlalathato() : Boolean {
        return priorszamla() || b.ertek("szamlazzhu") != ""
    }

    private fun szamlaadatoktorles(){
        priorszamlaadatok.adoszam = ""
        priorszamlaadatok.nev = ""
        priorszamlaadatok.varos = ""
        priorszamlaadatok.utca = ""
        priorszamlaadatok.hazszam = ""
        priorszamlaadatok.ira = ""
        priorszamlaadatok.megjegyzes = ""
        szamlazzhuszamlaadatok.torles()
    }

}
