package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class vipfizetes(
    private val ablak: FruitForm,
    private val ugyfelid: Long,
    private val tetelek: List<vipfizetestetel>,
    private val kesz: () -> Unit
) {

    class szamlasor(val darab: String, val nev: String, val osszeg: String, val tipus: Int)

    // ---- fizetendő összeg ----
    var fizetendoosszeg: Double = 0.0
    var fizetendoosszeg_total: Double = 0.0
    private var fizetesosszege: Double = 0.0

    // ---- megjelenítés / állapot ----
    var lathato: Boolean by mutableStateOf(false)        // VIP-képernyő mutatása
    /**
     * The setter is private, so only indit() changes this flag. It also blocks re-entry.
     */
    var letoltes: Boolean by mutableStateOf(false) // a tranzakciók letöltése folyamatban
        private set
    var fut: Boolean by mutableStateOf(false)
        private set
    private val kerek = MidpointRounding.AwayFromZero

    // ---- VIP kommunikáció ----
    private var apikey: String = ""  // az api kulcs a beállításokból
    /**
     * Replaced only on the UI thread, after every item has been downloaded.
     */
    private var viptranzakciok: List<viptransdatavisszatype> = emptyList()

    // ---- fizetés logika állapotok ----
    val penzgombok = mutableStateListOf<fizetes.penznemtype?>().apply { repeat(11) { add(null) } }

    /**
     * -1 means no currency button is active.
     */
    var aktivgomb: Int by mutableStateOf(-1)

    val fizeteslist = mutableStateListOf<fizetestype>()

    /**
     * -1 means no row is selected.
     */
    var kijeloltsor: Int by mutableStateOf(-1)
    var fizetosszeg: String by mutableStateOf("")

    var valtozas: Int by mutableStateOf(0)

    /**
     * Empties the shared invoice data, including the szamlazzhuszamlaadatok part, so earlier
     * customer details are not carried into the next invoice.
     */
    private fun priorszamlatorles() {
        priorszamlaadatok.adoszam = ""
        priorszamlaadatok.nev = ""
        priorszamlaadatok.varos = ""
        priorszamlaadatok.utca = ""
        priorszamlaadatok.hazszam = ""
        priorszamlaadatok.ira = ""
        szamlazzhuszamlaadatok.torles()
    }

    val nyelvek: szamlanyelvek =
        szamlanyelvek()

    // ---- számla rész állapotok ----
    var prioszamlaablak: prioszamla? by mutableStateOf(null) // számla ablak, ha szükséges
    var szamlazzablak: szamlazzhuszamla? by mutableStateOf(null) // számlázz.hu ablak, ha szükséges

    val szamlalista = mutableStateListOf<szamlasor>()

    val afalist = mutableStateListOf<afabonttype>()

    // ---- fizetendő tételek ----
    val fizetendolist = mutableStateListOf<fizetes.fizetendotype>()

    // ---- kalkulációk kimenetei ----
    var fizetendoszoveg: String by mutableStateOf("")
    var fennmaradoszoveg: String by mutableStateOf("")
    var borravaloszoveg: String by mutableStateOf("")
    var borravalocimke: String by mutableStateOf("")

    var nagyfizetenabled: Boolean by mutableStateOf(false)  // a befizetett összeg fedezi a fizetendőt

    var borravalogomblathato: Boolean by mutableStateOf(false)  // borravaló gomb láthatósága

    var visszajaroaktiv: Boolean by mutableStateOf(false)

    // ---- VIP egyenleg és limit ----
    var vipegyenlegszoveg: String by mutableStateOf("")
    var viplimitszoveg: String by mutableStateOf("")

    // beállítások, alapértékkel ha még nincsenek betöltve
    private val b: FruitBeallitas get() = App.beallitasok ?: FruitBeallitas()

    var fizetesosszeg: Double
        get() = fizetesosszege
        set(value) {
            // Stored before the texts are rebuilt, because both branches read the new value.
            fizetesosszege = value
            // The total minus the amount paid decides the split. For example, with a total of
            // 1000, paying 1200 gives 0 remaining and 200 tip, and enables full payment. Paying
            // 700 gives 300 remaining and 0 tip.
            if (fizetendoosszeg_total - fizetesosszege <= 0.0) {
                fennmaradoszoveg = "0" + App.alappenznem
                borravaloszoveg = globals.szamformaz(
                    hu.ixsavan.ixsavan.tableload.Math.Round(
                        fizetesosszege - fizetendoosszeg_total,
                        App.alappenzkerek
                    )
                ) + App.alappenznem

                nagyfizetenabled = true
            } else {
                fennmaradoszoveg =
                    globals.szamformaz(
                        hu.ixsavan.ixsavan.tableload.Math.Round(
                            fizetendoosszeg_total - fizetesosszege,
                            App.alappenzkerek
                        )
                    ) + App.alappenznem
                borravaloszoveg = "0" + App.alappenznem

                nagyfizetenabled = false
            }
        }

    private fun aktpenznem(): fizetes.penznemtype? {
        // Indexes 0 to 10 match the 11 slots of penzgombok. -1 means no button is selected, and
        // the result is then null.
        if (aktivgomb >= 0 && aktivgomb < 11)
            return penzgombok[aktivgomb]
        else
            return null
    }

    // ============================================================
    //  ----- BELÉPÉSI PONT -----
    // ============================================================

    // fizetés indítása: a VIP-ből lekérdezi a tranzakció(ka)t
    fun indit() {
        try {
            // Guards against a second start while a download is running or the VIP screen is
            // already shown.
            if (letoltes || lathato) return
            apikey = App.beallitasok?.ertek("apikey") ?: ""
            if (apikey == "") {  // nincs api kulcs: hibaüzenet és vége
                globals.hiba("VIP: nincs API kulcs (apikey), a felhős VIP végpont nem hívható")
                kesz()
                return
            }
            letoltes = true
            // The network calls run off the UI thread. Compose state is only touched later, inside
            // runOnUiThread.
            Thread({
                val lista = mutableListOf<viptransdatavisszatype>()
                var megsem = false
                for (t in tetelek) {
                    // Once the user cancels at an error prompt, the remaining items are not
                    // downloaded.
                    if (megsem) break
                    var hibas = false
                    try {
                        val response =
                            globals.felhopost(globals.felhocim() + "v30/viptransdata3.php",
                                listOf(
                                "apikey" to apikey,
                                "etteremid" to t.etterem_id.toString(),
                                "tranzakcioid" to t.tranzakcioid.toString(),
                                "asztalrendeles_id" to t.asztalrendeles_id.toString()
                            )).trim()
                        // "-1" is treated as a failed item. It is not parsed, and the user is
                        // asked whether to continue.
                        if (response == "-1") // az API hibakódja
                            hibas = true
                        else {
                            val adat = feldolgoz(response, t)
                            lista.add(adat)
                        }
                    } catch (e: Exception) {
                        globals.hiba(e.message + globals.stacktrace(e))
                        hibas = true
                    }
                    if (hibas) {
                        val v = kerdes(
                            App.Companion.szava("Hiba a tranzakció letöltése közben!")
                                    + "\n${t.datum} " + hu.ixsavan.ixsavan.tableload.Math.ToString(
                                t.osszeg
                            ), msgtipus.OkMegsem
                        )
                        // Answer 0 (Cancel, or a closing window) stops the loop. Any other answer
                        // skips this item and moves on.
                        if (v == 0) megsem = true  // mégse
                    }
                }
                ablak.runOnUiThread {
                    letoltes = false
                    try {
                        // Cancelling, or having every item fail, ends the payment through kesz()
                        // without showing the screen. A partial list is still shown when it is not
                        // empty.
                        if (megsem || lista.isEmpty())
                            kesz()  // mégse / nincs adat
                        else {
                            viptranzakciok = lista
                            feltolt()
                            lathato = true
                        }
                    } catch (e: Exception) {
                        globals.hiba(e.message + globals.stacktrace(e))
                        kesz()
                    }
                }
            }, "vipfizetes").apply { start() }
        } catch (e: Exception) {
            // Clears the flag so a later indit() call is not blocked by the guard above.
            letoltes = false
            globals.hiba(e.message + globals.stacktrace(e))
            kesz()
        }
    }

    // ---- megerősítés (Ok/Mégse) háttérszálból, blokkolva; bezáródó ablaknál 0 ----
    private fun kerdes(szoveg: String, tipus: msgtipus): Int {
        // Called from the download thread, never the UI thread, because it blocks until the dialog
        // answers. If the window is already closing, no dialog can answer, so it returns 0 at
        // once, and the caller reads 0 as cancel.
        if (ablak.isFinishing) return 0
        val szal = CountDownLatch(1)
        var v = 0
        App.Companion.uzenet(
            ablak,
            szoveg,
            tipus
        ) { vissza: Int ->
            v = vissza; szal.countDown()
        }
        // Polls every 500 ms instead of waiting forever, so the thread is released with 0 (cancel)
        // if the window closes while the dialog is open.
        while (!szal.await(500, TimeUnit.MILLISECONDS)) {
            if (ablak.isFinishing) return 0
        }
        return v
    }

}
