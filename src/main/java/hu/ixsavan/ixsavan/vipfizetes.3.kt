package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import hu.ixsavan.ixsavan.globals.szamformaz
import hu.ixsavan.ixsavan.tableload.Math.Round
import hu.ixsavan.ixsavan.tableload.Math.ToString
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

class vipfizetes(val fut: Boolean, val benyomtafizres: (Double) -> String?) {
    private val b = FruitBeallitas(globals.kassza)
    private val nyelvek = szamlanyelvek(globals.kassza, globals.kasszanev, b)
    private var viptranzakciok: List<viptransdatavisszatype> = mutableListOf()

    var fizetesosszeg: Double
    var fizetositok = mutableMapOf<Long, Double>()
    private var fizetendoosszeg: Double = 0.0
    private var fizetendoosszeg_total: Double = 0.0
    var fizetosszeg: String by mutableStateOf("0")

    private var sorszervizid: Long = 0
    private var sorszervizszaz: Double = 0.0
    private var viptranzkod: Long = 0
    private var viptranzid: Long = 0
    private val kerek: MidpointRounding = MidpointRounding.AwayFromZero
    private var atmeneti_tranzlist: List<transztype> = mutableListOf()


    class szamlasor(val darab: String, val nev: String, val osszeg: String, val tipus: Int)
    private val szamlalista: SnapshotStateList<szamlasor> = mutableStateListOf()
    private val fizeteslist = mutableStateListOf<fizetestype>()
    var kijeloltsor: Int by mutableStateOf(-1)

    private val penzgombok: SnapshotStateList<fizetes.penznemtype> = mutableStateListOf()

    var aktivgomb: Int by mutableStateOf(0)
    private var szoveg_afafizetendo: String by mutableStateOf(" ")
    private val afalist: SnapshotStateList<afabonttype> = mutableStateListOf()
    private val fizetendolist: SnapshotStateList<fizetes.fizetendotype> = mutableStateListOf()
    private val iskl = mutableListOf<Long>()
    var valtozas: Int by mutableStateOf(0)

    fun gombfeltolt(){
        penzgombok.clear()
        benyomtafizres(App.szamlaid.toDouble())?.let {
            App(globals).fizetoeszkozebol(
                if (it.isNotEmpty()) it.split(',')
                else arrayListOf(), CimletAdatMezok.vfizetes
            ).forEach {
                penzgombok.add(fizetes.penznemtype(it.fizetoeszkozid == 0L, it.penznev, it.arfolyam, it.hibauzenet, it.fizetoeszkozid, it.tamogatott))
            }
        }
        // With no payment methods from the lookup, one fallback button in the base currency at
        // rate 1.0 keeps the panel usable.
        if (penzgombok.isEmpty()) penzgombok.add(fizetes.penznemtype(false, globals.alappenznem, 1.0, //Megnézni!!
            """vfizoeszk0-"""))
    }
    init {
        gombfeltolt()

        // While fut is set, the amount due is the open balance of viptranz; otherwise it starts at
        // zero.
        fizetesosszeg = if (fut) ( viptranz.transzosszeg - viptranz.eddigibefizetett) else 0.0
        if (fut) {
            val foseztermid = 539L
            atmeneti_tranzlist = transzfeltolt(viptranz.tranzkod, foseztermid)
            // Buttons are rebuilt when part of the transaction was already paid.
            if (viptranz.eddigibefizetett > 0) gombfeltolt()
        }
        szamlalistafeltolt(false)
        if (tablevan(2))
            viptranzakciok = viptranzlista(CimletAdatMezok.vfizetes?.alapertek?.toLong() ?: 0)
    }

    var viptransdatavissza = mutableListOf<viptransdatavisszatype>()
    private fun szamlalistafeltolt(megtart: Boolean) {
        fizetendoosszeg = 0.0; fizetendoosszeg_total = 0.0
        szamlalista.clear()
        if(!megtart) {fizeteslist.clear(); kijeloltsor = -1}
        val alapkerek = App.alappenzkerek
        for (v in viptranzakciok) {
            var fizetendoosszeg_akt = 0.0
            val aktszerviz = v.szervizdij
            var szervizdij = 0.0
            var kedvezmeny = 0.0
            szamlalista.add(szamlasor("", v.datum, "", 2))
            for (t in v.termekek) {
                // Only the main row of a menu (menu_id equal to rendelesid) or a non-menu item is
                // priced; menu component rows are listed without an amount.
                val fosor = if (t.menu_id != null) t.menu_id == t.rendelesid else true
                var osszeg = ""
                if (fosor) {
                    val sor = Round(t.teljesarmod * t.termekdarab, alapkerek, kerek)
                    osszeg = ToString(sor)
                    // Discount is the gap between the full price and the modified price of the
                    // row, rounded the same way, so it is subtracted once per transaction below.
                    kedvezmeny += sor - Round(t.termekarmod * t.termekdarab, alapkerek, kerek)
                    if (t.termekarmod > 0 && t.termekszerviz == 0)
                        // When elvitelszerviz is "1", take-away items carry no service charge.
                        if ( b.ertek("elvitelszerviz") != "1" || t.elviteles == 0) {
                            // Service is charged on the discounted price as a percentage of the
                            // transaction's szervizdij, e.g. 2 × 1000 at 10 gives 200.
                            val szerv = Round(t.termekarmod * t.termekdarab, alapkerek, kerek) * aktszerviz / 100
                            szervizdij += szerv
                        }
                    fizetendoosszeg += sor
                    fizetendoosszeg_akt += sor
                }
                // Zero-priced items are listed only when nullaforintos is "1".
                if(b.ertek("nullaforintos") == "1" || t.teljesarmod != 0.0)
                    szamlalista.add(szamlasor(t.darab, nyelvek.tetelnev(t), osszeg, 0))
                for (m in t.modositok) if (m.modosito_tipus == 1) {
                    val pluszminuszdarab = m.modosito_mennyiseg * m.modosito_darab
                    if (pluszminuszdarab != 0.0) {
                        val szam = (if (pluszminuszdarab > 0.0) "+" else "") + ToString(pluszminuszdarab)
                        val nev = szam + " " + t.kiszerelesnev + " " + m.modosito_nev +
                                " (" + ToString(Round(pluszminuszdarab * t.teljesarmod, alapkerek)) + ")"
                        szamlalista.add(szamlasor("", nev, "", 1))
                    }
                } else
                    if (m.modosito_teljesar != 0.0) szamlalista.add(
                        szamlasor("", m.modosito_nev + " (" + ToString(m.modosito_teljesar) + ")", "", 1,)
                    )
            }
            if (szervizdij > 0) {
                val sz = Round(szervizdij, alapkerek, kerek)
                fizetendoosszeg += sz
                fizetendoosszeg_akt += sz
                szamlalista.add(szamlasor("", b.ertek("szernev"),
                   ToString(sz), 0 ))
            }
            if (kedvezmeny > 0) {
                fizetendoosszeg -= kedvezmeny
                fizetendoosszeg_akt -= kedvezmeny
                szamlalista.add(szamlasor("", nyelvek.sz("Kedvezmény") +
                        if (v.kedvezmeny_nev != "") " (" + v.kedvezmeny_nev + ")" else "",
                    ToString(Round(-1 * kedvezmeny, alapkerek)), 0))
            }
            szamlalista.add(szamlasor("", nyelvek.sz("Összesen:"),
                ToString(Round(fizetendoosszeg_akt, alapkerek, kerek)) + App.alappenznem, 3))
        }
        // The grand total is rounded once more after summing, since per-transaction sums and
        // discounts may leave fractions.
        fizetendoosszeg = Round(fizetendoosszeg, alapkerek, kerek)
        fizetendoszoveg = szamformaz(fizetendoosszeg) + App.alappenznem
        afafeltolt()
        vegosszegkitesz()
        // Entered payment amount survives only when megtart is set; a full refill resets it to
        // zero.
        fizetesosszeg = if (megtart) fizetesosszeg else 0.0
        valtozas++
    }

    private fun afafeltolt(){
        val lista: MutableList<afabonttype> = mutableListOf()
        for(v in viptranzakciok){
            for(a in v.afabontas){
                // VAT rows merge only when id, rate and service type all match and the rate is
                // non-zero; zero-rate rows always stay separate.
                var avan = lista.firstOrNull { it.afaid == a.afaid && it.afa_ertek == a.afa_ertek && it.szervizdije == a.szervizdije && it.afa_ertek != 0.0}
                if(avan != null)
                {
                    avan.brutto += a.brutto
                    avan.afa += a.afa
                    avan.netto += a.netto
                }
                else {
                    avan = afabonttype(b.ertek("szernev"))
                    avan.szervizdije = a.szervizdije
                    avan.afanev =  when(a.szervizdije){
                        1 -> b.ertek("szernev") + " (" + ToString(a.afa_ertek) + "%)"
                        2,3 -> App.szava("Futárdíj") + " (" + ToString(a.afa_ertek) + "%)"
                        else -> (a.afanev ?: "") + " (" + ToString(a.afa_ertek) + "%)"
                    }
                    avan.afaid = a.afaid
                    avan.afa_ertek = a.afa_ertek
                    avan.brutto = a.brutto
                    avan.drse = a.drse
                    avan.afa = a.afa
                    avan.netto = a.netto
                    lista.add(avan)
                    }
                }
            }
        afalist.clear()

        if (b.ertek("afaosszevonas") == "1")
            afalist.addAll(globals.afaosszevonas(lista))
        else
            afalist.addAll(lista)
        }

    fun vegosszegkitesz() {
        fizetendolist.clear()
        var kerekitesosszeg = 0.0

        // Cash rounding applies only if every recorded payment and the active button use currency
        // id 0; any other currency leaves kerekitesosszeg at zero.
        val csakkp = fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L
        if ( App.alappenznem == " Ft" && csakkp )
            // With Ft as the base currency and only base-currency payments, the total is rounded
            // to the nearest 5: remainders 1–2 round down, 3–4 round up. Example: 1237 gives -2
            // (1235), 1238 gives +2 (1240).
            with (fizetendoosszeg % 5){
                if (this != 0.0)
                    kerekitesosszeg = if (this < 3.0) -1 * this else 5.0 - this
            }
        if (App.alappenznem == " Eu" && csakkp)
            // Eu rounding works in cents via BigDecimal so the remainder is exact. Example: 12.37
            // becomes 1237 cents, remainder 2, so -0.02; 12.38 gives +0.02.
            with(fizetendoosszeg.toBigDecimal().times(100.toBigDecimal()).remainder(5.toBigDecimal())){
                if (signum() !=0)
                    kerekitesosszeg = if (compareTo(3.toBigDecimal()) < 0) -1 * this.toDouble() / 100
                        else 0.05 - this.toDouble() / 100
                kerekitesosszeg = Round(kerekitesosszeg, 2)
        }
        if (kerekitesosszeg != 0.0) {
            fizetendolist.add(fizetes.fizetendotype( App.szava("Összesen:"),
                szamformaz(fizetendoosszeg) + App.alappenznem, false,16))
            fizetendolist.add(
                fizetes.fizetendotype( App.szava("Kerekítés:"),
                szamformaz(kerekitesosszeg.toDouble()) + App.alappenznem,
                false,16,kerekitesosszeg,1)
            )
        }
        fizetendoosszeg_total = fizetendoosszeg + kerekitesosszeg
        fizetendolist.add(
            fizetes.fizetendotype( App.szava("Fizetendő:"),
            szamformaz(fizetendoosszeg_total) +
                    App.alappenznem, true, if (szamlarendez("forintkiemeles") == 1) 32 else 16))
        // Currency id 3 with a non-zero rate adds a converted line in Eu; a zero rate is skipped
        // to avoid division by zero.
        penzgombok.firstOrNull {it.fizetoeszkozid == 3.toLong()}?.let {
            if (it.arfolyam != 0.0) fizetendolist.add(
                fizetes.fizetendotype( "", "(" +
                    szamformaz(Round(fizetendoosszeg_total / it.arfolyam, 2)) + " Eu)", true, if (szamlarendez("eurokiemeles") == 1) 32 else 16
            )
            )
        }
        fizetesosszeg = fizetesosszeg
    }
    private fun szamlarendez(mit: String): Int {
        try {
            val rendezek = b.ertek("szamlarendez").split('\n')
            // The third line of szamlarendez holds two comma-separated flags; a flag of 1 selects
            // the 32 size for the matching total. Missing lines or bad numbers give 0.
            if (rendezek.size >= 3) return when (mit) {
                "forintkiemeles" -> rendezek[2].split(',')[0].trim().toInt()
                "eurokiemeles" -> rendezek[2].split(',')[1].trim().toInt()
                else -> 0
            }
        } catch (e: Exception) {
            return 0
        }
        return 0
    }
    private fun szamertek() = fizetosszeg.replace(',', '.').toDoubleOrNull() ?: 0.0

    /**
     * Clicks are ignored while fut is set. A second click on the active button fills in the
     * remaining balance; a first click selects it and moves the selection to the last payment in
     * that currency.
     */
    fun penzgomb0_Click(i: Int) { try {
        if (fut) return else penzgombok.getOrNull(i)?.let { akt ->
        if (akt.tamogatott) {
        if (i == aktivgomb) { var fizetett = 0.0
            fizeteslist.forEach {
                // Payments in the currency of the clicked button are left out, so its suggested
                // amount replaces rather than adds to what was already entered in that currency.
                if (it.penznem != akt.fizetoeszkozid) fizetett += Round((it.arfolyam * it.osszeg), App.alappenzkerek) }
        if (fizetett < fizetendoosszeg_total) {
            // For non-base currencies the totals are rebuilt first, because vegosszegkitesz drops
            // cash rounding once the active currency is not id 0.
            if ((App.alappenznem == " Ft" || App.alappenznem == " Eu") && akt.fizetoeszkozid != 0.toLong() )
                vegosszegkitesz()
            var x = Round((fizetendoosszeg_total - fizetett) / akt.arfolyam, 2)
            // Stepping x up by 0.01 until its converted value covers the remainder ensures the
            // suggested foreign amount is never short after rounding at the rate.
            while (Round(akt.arfolyam * x, App.alappenzkerek) < fizetendoosszeg_total - fizetett)
                x += 0.01
            fizetosszeg = ToString(x).replace('.', ',')
            fizetesgridfrissit()
        } }
        else { aktivgomb = i
            fizeteslist.getOrNull(kijeloltsor)?.let {
                if (it.penznem != akt.fizetoeszkozid) {
                kijeloltsor = fizeteslist.indexOfLast { f -> f.penznem == akt.fizetoeszkozid }
                fizetesgrid_SelectionChange()
            } } ?: run {
                kijeloltsor = fizeteslist.indexOfLast { f -> f.penznem == akt.fizetoeszkozid }
                fizetesgrid_SelectionChange()
            }
            vegosszegkitesz()
        } } } } catch (e: Exception) { hiba(e.message + e.stacktrace()) } }

    fun fizetesgrid_valaszt(i: Int){ if (fut) return
        // Clicking the selected row again clears the selection.
        kijeloltsor = if (kijeloltsor == i) -1 else i
        fizetesgrid_SelectionChange()
    }
class viptransdatavisszatype(
        var datum: String,
        var szervizdij: Double,
        var megjegyzes: String,
        var kedvezmeny_nev: String,
        var kedvezmeny_kedv: Int,
        var afabontas: List<afabonttype>,
        var submod: String,
        var termekek: MutableList<termekgridtyp_alap>){}
}
