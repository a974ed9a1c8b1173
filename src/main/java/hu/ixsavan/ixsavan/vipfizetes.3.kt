/*
 * Holds the state behind a payment screen. On construction it fills the payment-currency buttons,
 * takes the outstanding amount from viptranz when fut is true, loads that transaction's rows and
 * the bill lines, and loads an earlier-transaction list when tablevan(2) holds. Fields backed by
 * mutableStateOf and snapshot state lists let Compose UI reading them recompose on change.
 * gombfeltolt can run again at any time, because it clears and rebuilds the button list.
 */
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
        // benyomtafizres gets App.szamlaid as a Double. A null result skips the fill, a non-empty
        // string is split on commas, and an empty one passes an empty list.
        benyomtafizres(App.szamlaid.toDouble())?.let {
            App(globals).fizetoeszkozebol(
                if (it.isNotEmpty()) it.split(',')
                else arrayListOf(), CimletAdatMezok.vfizetes
            ).forEach {
                // The first argument is true only for entries whose fizetoeszkozid is 0.
                penzgombok.add(fizetes.penznemtype(it.fizetoeszkozid == 0L, it.penznev, it.arfolyam, it.hibauzenet, it.fizetoeszkozid, it.tamogatott))
            }
        }
        // This guarantees at least one button: globals.alappenznem at rate 1.0.
        if (penzgombok.isEmpty()) penzgombok.add(fizetes.penznemtype(false, globals.alappenznem, 1.0, //Megnézni!!
            """vfizoeszk0-"""))
    }
    init {
        gombfeltolt()

        // The outstanding amount is transzosszeg minus eddigibefizetett, for example 10000 minus
        // 2500 gives 7500. It is 0.0 when fut is false.
        fizetesosszeg = if (fut) ( viptranz.transzosszeg - viptranz.eddigibefizetett) else 0.0
        if (fut) {
            val foseztermid = 539L
            atmeneti_tranzlist = transzfeltolt(viptranz.tranzkod, foseztermid)
            // The buttons are rebuilt a second time only when part of the amount was already paid.
            if (viptranz.eddigibefizetett > 0) gombfeltolt()
        }
        szamlalistafeltolt(false)
        if (tablevan(2))
            // The id falls back to 0 when vfizetes or its alapertek is null.
            viptranzakciok = viptranzlista(CimletAdatMezok.vfizetes?.alapertek?.toLong() ?: 0)
    }

    var viptransdatavissza = mutableListOf<viptransdatavisszatype>()
/**
 * One earlier transaction, carrying its VAT split in afabontas and its product rows in termekek.
 */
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
