/*
 * Runs the payment screen for a VIP customer's transactions. indit downloads each transaction on a
 * worker thread. feltolt then sets up the currency buttons, and szamlalistafeltolt, afafeltolt and
 * vegosszegkitesz build the bill, the VAT table and the payable lines. Keypad and currency
 * handlers edit fizeteslist, and each change goes through fizetesgridfrissit into the
 * fizetesosszeg setter, which updates the remaining and tip texts. nagyfizet_Click, optionally
 * after szamla_Click gathers invoice data, copies the payments and lets rendezes spread them over
 * the transactions, post them and issue receipts on a background thread. Compose state drives
 * felulet, and while fut is set most handlers return early.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import hu.ixsavan.ixsavan.globals.szamformaz
import hu.ixsavan.ixsavan.htmlszoveg.htmlfeldolgoz
import hu.ixsavan.ixsavan.konyhanyomtato.darabolas
import hu.ixsavan.ixsavan.konyhanyomtato.nyomtatas
import hu.ixsavan.ixsavan.konyhanyomtato.printertype
import hu.ixsavan.ixsavan.konyhanyomtato.stringtoprinterformat
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.Math.Round
import hu.ixsavan.ixsavan.tableload.Math.ToString
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import hu.ixsavan.ixsavan.tableload.modositokgridtype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * ablak hosts the dialogs and the UI-thread callbacks. ugyfelid is the customer whose balance is
 * shown and whose payments are posted, and tetelek lists the transactions to download. kesz is
 * called when the flow ends without showing the screen, or when the screen closes.
 */
class vipfizetes(
    private val ablak: FruitForm,
    private val ugyfelid: Long,
    private val tetelek: List<vipfizetestetel>,
    private val kesz: () -> Unit
) {

    /**
     * One display row of the on-screen bill. tipus selects its layout in szamlakep: 2 is a date
     * heading, 0 an item, service or discount line, 1 an indented modifier line, and 3 a ruled
     * per-transaction total.
     */
    class szamlasor(val darab: String, val nev: String, val osszeg: String, val tipus: Int)

    // ---- fizetendő összeg ----
    var fizetendoosszeg: Double = 0.0
    /**
     * Payable total after the cash rounding applied by vegosszegkitesz. fizetendoosszeg holds the
     * bill before that rounding, and the tip checks in nagyfizet_Click use that unrounded value.
     */
    var fizetendoosszeg_total: Double = 0.0
    /**
     * Backing value of fizetesosszeg. Write through the property instead, so the remaining and tip
     * texts follow every change.
     */
    private var fizetesosszege: Double = 0.0

    // ---- megjelenítés / állapot ----
    var lathato: Boolean by mutableStateOf(false)        // VIP-képernyő mutatása
    /**
     * True while indit's worker thread is downloading. Together with lathato, it makes a second
     * indit return early.
     */
    var letoltes: Boolean by mutableStateOf(false) // a tranzakciók letöltése folyamatban
        private set
    /**
     * True while the settlement thread started by nagyfizet_vege runs. The handlers return early
     * and the buttons are disabled while it is set.
     */
    var fut: Boolean by mutableStateOf(false)
        private set
    /**
     * Rounding mode passed to Round for the bill line amounts and the service and grand totals.
     */
    private val kerek = MidpointRounding.AwayFromZero

    // ---- VIP kommunikáció ----
    private var apikey: String = ""  // az api kulcs a beállításokból
    /**
     * Downloaded transactions in tetelek order. indit sets it only on the UI thread, and the bill
     * builders, rendezes and the receipt printer read it.
     */
    private var viptranzakciok: List<viptransdatavisszatype> = emptyList()

    // ---- fizetés logika állapotok ----
    val penzgombok = mutableStateListOf<fizetes.penznemtype?>().apply { repeat(11) { add(null) } }

    /**
     * Index into penzgombok of the selected currency button, or -1. aktpenznem returns null for
     * any value outside 0..10.
     */
    var aktivgomb: Int by mutableStateOf(-1)

    /**
     * Entered payments. Each row's amount is in its own currency and is converted with the row's
     * arfolyam whenever the paid total is summed.
     */
    val fizeteslist = mutableStateListOf<fizetestype>()

    /**
     * Selected payment row, or -1. Keypad input edits this row; with -1, the next keypad input
     * appends a new row in the active currency.
     */
    var kijeloltsor: Int by mutableStateOf(-1)
    /**
     * Keypad text of the amount being entered, with a comma as decimal separator. szamertek parses
     * it into the selected row.
     */
    var fizetosszeg: String by mutableStateOf("")

    /**
     * Counter increased after list rebuilds. The composables read it, so they recompose when it
     * changes.
     */
    var valtozas: Int by mutableStateOf(0)

    /**
     * Clears the invoice customer data held in priorszamlaadatok and szamlazzhuszamlaadatok. It
     * runs before a plain payment and after every settlement, so stale invoice data is not reused
     * for the next one.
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

    /**
     * Bill languages. feltolt fills the list, and nyelv_Click switches the active one, which
     * rebuilds the bill texts through nyelvek.sz and nyelvek.tetelnev.
     */
    val nyelvek: szamlanyelvek =
        szamlanyelvek()

    // ---- számla rész állapotok ----
    var prioszamlaablak: prioszamla? by mutableStateOf(null) // számla ablak, ha szükséges
    /**
     * At most one of the two invoice dialogs is open at a time. szamla_Click returns while either
     * one is non-null, and each dialog's callback sets its own field back to null.
     */
    var szamlazzablak: szamlazzhuszamla? by mutableStateOf(null) // számlázz.hu ablak, ha szükséges

    /**
     * Rows of the on-screen bill, rebuilt from viptranzakciok by szamlalistafeltolt on every call.
     */
    val szamlalista = mutableStateListOf<szamlasor>()

    /**
     * Merged VAT rows shown under the bill and copied into the print snapshot.
     */
    val afalist = mutableStateListOf<afabonttype>()

    // ---- fizetendő tételek ----
    val fizetendolist = mutableStateListOf<fizetes.fizetendotype>()

    // ---- kalkulációk kimenetei ----
    var fizetendoszoveg: String by mutableStateOf("")
    /**
     * Panel texts. fennmaradoszoveg and borravaloszoveg are written only by the fizetesosszeg
     * setter, and each ends with App.alappenznem.
     */
    var fennmaradoszoveg: String by mutableStateOf("")
    var borravaloszoveg: String by mutableStateOf("")
    var borravalocimke: String by mutableStateOf("")

    /**
     * Written only by the fizetesosszeg setter. The Fizet and Számla buttons, nagyfizet_Click and
     * szamla_Click all require it together with a non-empty fizeteslist.
     */
    var nagyfizetenabled: Boolean by mutableStateOf(false)  // a befizetett összeg fedezi a fizetendőt

    /**
     * feltolt sets it from csakborravalo == "2".
     */
    var borravalogomblathato: Boolean by mutableStateOf(false)  // borravaló gomb láthatósága

    /**
     * True when the surplus counts as change rather than tip. nagyfizet_Click skips its tip-size
     * checks while it is true.
     */
    var visszajaroaktiv: Boolean by mutableStateOf(false)

    // ---- VIP egyenleg és limit ----
    var vipegyenlegszoveg: String by mutableStateOf("")
    /**
     * Balance and limit texts filled by egyenlegbetolt. While they are empty, osszegpanel also
     * leaves their labels empty.
     */
    var viplimitszoveg: String by mutableStateOf("")

    // beállítások, alapértékkel ha még nincsenek betöltve
    private val b: FruitBeallitas get() = App.beallitasok ?: FruitBeallitas()

    /**
     * Setting the paid total recomputes the panel texts against fizetendoosszeg_total. With a
     * total of 5000 and 6000 paid, the remaining text shows 0, the surplus of 1000 goes to the
     * tip/change text, and paying is enabled. With 4000 paid, the remaining text shows 1000, the
     * tip text 0, and paying is disabled.
     */
    var fizetesosszeg: Double
        get() = fizetesosszege
        set(value) {
            fizetesosszege = value
            // Exact cover counts as enough: 5000 paid against 5000 enables paying with a zero
            // surplus.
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

    /**
     * Returns the selected currency, or null when nothing is selected or the selected slot holds
     * no currency.
     */
    private fun aktpenznem(): fizetes.penznemtype? {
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
        // Any exception while starting resets letoltes and ends the flow through kesz.
        try {
            // Returns if a download is running or the screen is already shown, so repeated taps
            // start only one download.
            if (letoltes || lathato) return
            // Read straight from App.beallitasok. With no settings loaded the key is empty, and
            // the flow stops below without starting a thread.
            apikey = App.beallitasok?.ertek("apikey") ?: ""
            if (apikey == "") {  // nincs api kulcs: hibaüzenet és vége
                globals.hiba("VIP: nincs API kulcs (apikey), a felhős VIP végpont nem hívható")
                kesz()
                return
            }
            // Set before the thread starts, so an indit call during the download returns early.
            letoltes = true
            // felhopost blocks, so the downloads run on a worker thread. The results are handed
            // back to the UI thread at the end.
            Thread({
                val lista = mutableListOf<viptransdatavisszatype>()
                var megsem = false
                // Transactions are fetched one after another in tetelek order. A failed fetch is
                // skipped once the user confirms, and choosing Mégse stops the remaining fetches.
                for (t in tetelek) {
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
                        if (response == "-1") // az API hibakódja
                            hibas = true
                        else {
                            // feldolgoz throws JSONException on malformed text. The catch below
                            // treats that the same way as a -1 reply.
                            val adat = feldolgoz(response, t)
                            lista.add(adat)
                        }
                    } catch (e: Exception) {
                        globals.hiba(e.message + globals.stacktrace(e))
                        hibas = true
                    }
                    if (hibas) {
                        // kerdes blocks this worker thread until the user answers. A closing
                        // window returns 0, which is treated as Mégse.
                        val v = kerdes(
                            App.Companion.szava("Hiba a tranzakció letöltése közben!")
                                    + "\n${t.datum} " + hu.ixsavan.ixsavan.tableload.Math.ToString(
                                t.osszeg
                            ), msgtipus.OkMegsem
                        )
                        if (v == 0) megsem = true  // mégse
                    }
                }
                // State read by Compose is written only here, on the UI thread.
                ablak.runOnUiThread {
                    letoltes = false
                    try {
                        // Cancelling discards the transactions already fetched. If every fetch
                        // failed and the user kept going, the list is empty and the flow also
                        // ends.
                        if (megsem || lista.isEmpty())
                            kesz()  // mégse / nincs adat
                        else {
                            // The order matters: feltolt reads viptranzakciok, and lathato is set
                            // last so the screen appears with its data already filled.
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
            letoltes = false
            globals.hiba(e.message + globals.stacktrace(e))
            kesz()
        }
    }

    // ---- megerősítés (Ok/Mégse) háttérszálból, blokkolva; bezáródó ablaknál 0 ----
    private fun kerdes(szoveg: String, tipus: msgtipus): Int {
        // Returns 0 without asking while the window is closing, so the worker never waits on a
        // dialog that cannot answer.
        if (ablak.isFinishing) return 0
        // The answer arrives in a callback. The latch passes it to this waiting background thread.
        val szal = CountDownLatch(1)
        var v = 0
        App.Companion.uzenet(
            ablak,
            szoveg,
            tipus
        ) { vissza: Int ->
            v = vissza; szal.countDown()
        }
        // Waits in 500 ms slices, so a window that starts closing during the question releases the
        // worker with 0.
        while (!szal.await(500, TimeUnit.MILLISECONDS)) {
            if (ablak.isFinishing) return 0
        }
        return v
    }

    // ---- a VIP tranzakciók adatai (JSON) ----

  @Throws(JSONException::class)
  private fun feldolgoz(content: String, t: vipfizetestetel): viptransdatavisszatype
  {
    // The local readers tolerate missing, null or malformed fields. s gives an empty string. d
    // accepts a comma decimal, so "12,5" becomes 12.5, and falls back to 0.0. l and i parse
    // through Double, so "12.0" becomes 12 and "abc" becomes 0.
    fun JSONObject.s(k: String): String = if (has(k) && !isNull(k)) optString(k, "") else ""
    fun JSONObject.d(k: String): Double = s(k).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    fun JSONObject.l(k: String): Long = s(k).trim().toDoubleOrNull()?.toLong() ?: 0L
    fun JSONObject.i(k: String): Int = s(k).trim().toDoubleOrNull()?.toInt() ?: 0

    // Throws JSONException when the response is not a JSON object. indit catches it and asks the
    // user whether to continue.
    val j = JSONObject(content)
    val v = viptransdatavisszatype()
    v.kedvezmeny_nev = j.s("kedvezmeny_nev")
    // Falls back to the requested ids when the response omits them. etterem_id always comes from
    // the request item.
    v.tranzakcioid = if (j.has("tranzakcioid")) j.l("tranzakcioid") else t.tranzakcioid
    v.asztalrendelesid = if (j.has("asztalrendelesid")) j.l("asztalrendelesid") else t.asztalrendeles_id
    v.szervizdij = j.d("szervizdij")
    v.szamla_vegosszeg = j.d("szamla_vegosszeg")
    v.datum = j.s("datum")
    v.etterem_id = t.etterem_id
    // A missing termekgrid or termekek leaves the product list empty. Array entries that are not
    // objects are skipped, here and for modifiers and VAT rows.
    val termekek = j.optJSONObject("termekgrid")?.optJSONArray("termekek")
    if (termekek != null) {
      for (x in 0 until termekek.length()) {
        val o = termekek.optJSONObject(x) ?: continue
        val u = termekgridtyp()
        u.rendelesid = o.l("rendelesid")
        u.afa_ertek = o.d("afa_ertek")
        u.termekar = o.d("termekar")
        u.teljesar = o.d("teljesar")
        u.kiszerelesnev = o.s("kiszerelesnev")
        u.termekid = o.l("termekid")
        u.repohar = o.i("repohar")
        u.drs = o.i("drs")
        u.termekszerviz = o.i("termekszerviz")
        u.termekkiszerelesid = o.l("termekkiszerelesid")
        u.termeknev = o.s("termeknev")
        u.termeknev_teljes = o.s("termeknev_teljes")
        u.termekdarab = o.d("termekdarab")
        u.afaid = o.l("afaid")
        val modositok = o.optJSONArray("modositok")
        if (modositok != null) {
          for (y in 0 until modositok.length()) {
            val mo = modositok.optJSONObject(y) ?: continue
            val m = modositokgridtype()
            m.modosito_nev = mo.s("modosito_nev")
            m.modosito_teljesar = mo.d("modosito_teljesar")
            m.modosito_darab = mo.i("modosito_darab")
            m.modosito_tipus = mo.i("modosito_tipus")
            m.modosito_mennyiseg = mo.d("modosito_mennyiseg")
            u.modositok.add(m)
          }
        }
        v.termekek.add(u)
      }
    }
    // Each VAT row is built with the service-fee name from the settings. Its own afanev and
    // amounts come from the response.
    val afak = j.optJSONArray("afabontas")
    if (afak != null) {
      for (x in 0 until afak.length()) {
        val o = afak.optJSONObject(x) ?: continue
        val a = afabonttype(b.ertek("szernev"))
        a.afaid = o.l("afaid")
        a.afanev = o.s("afanev")
        a.brutto = o.d("brutto")
        a.afa = o.d("afa")
        a.netto = o.d("netto")
        a.afa_ertek = o.d("afa_ertek")
        a.szervizdije = o.i("szervizdije")
        v.afabontas.add(a)
      }
    }
    return v
  }

  // 6-11 nem tamogatott, 12-13 csak akkor, ha nem alappenznem
  private fun tamogatott(id: Long, alappenznem: Int): Boolean
  {
    // Ids 6 through 11 are never supported. Ids 12 and 13 are supported only when the row is not
    // marked as base currency: id 12 with alappenznem 1 gives false, and with 0 gives true. All
    // other ids are supported.
    if (id == 6L || id == 7L || id == 8L || id == 9L || id == 10L || id == 11L) return false
    return (id != 12L && id != 13L) || alappenznem != 1
  }

  /**
   * Resets payment entry and rebuilds the 11 currency buttons from the database and settings. It
   * then picks a default button and sets the tip/change mode, starts the balance query and builds
   * the bill. indit calls it on the UI thread after the download.
   */
  private fun feltolt()
  {
    fizetosszeg=""
    fizeteslist.clear()
    kijeloltsor=-1
    vipegyenlegszoveg=""
    viplimitszoveg=""

    val DB2 = adatbazis.kapcsolat()
    // gyorsgomb maps button positions to currency ids. For example, "0,1,3" puts id 0 on button 0,
    // id 1 on button 1 and id 3 on button 2. Entries past the eleventh are ignored, and an id
    // listed twice fills both buttons.
    val gyorsgomb = b.ertek("gyorsgomb").split(',').toTypedArray() //gyorsgomb idk string (fizetoeszkozid,fizetoeszkozid, ...), vesszovel elvalasztva
    // Buttons not named in gyorsgomb, or whose id the query skips, stay null and show as blank,
    // disabled keys.
    for(x in 0..10)penzgombok[x]=null
    // Joins the exchange rates of App.aktmunkanap. Id 2 is never loaded, and a currency without a
    // rate for that day gets a null arfolyam from the LEFT JOIN.
    adatbazis.ExecuteReader(DB2,
      "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem " +
          "FROM fizetoeszkoz  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid "+
          "AND munkanap_id = ? WHERE fizetoeszkozid != 2", App.aktmunkanap).use { rs ->
      while (rs.moveToNext()) {
        // Rows whose id does not parse are skipped.
        val fizetoeszkozid = adatbazis.mezo(rs, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
        val alappenznem = adatbazis.mezo(rs, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
        val arfolyamOszlop = rs.getColumnIndex("arfolyam")
        val isMissingOrNull = (arfolyamOszlop < 0 || rs.isNull(arfolyamOszlop))
        // A row with no rate is dropped unless its id is 0, 1, 5, 6, 7, 8 or 10, or it is the base
        // currency. Those rows fall back to rate 1.0 on the next line.
        if (isMissingOrNull && (fizetoeszkozid != 0L && fizetoeszkozid != 1L && fizetoeszkozid != 5L && fizetoeszkozid != 6L && fizetoeszkozid != 7L && fizetoeszkozid != 8L && fizetoeszkozid != 10L) && alappenznem != 1)continue
        // A rate that does not parse also becomes 1.0, so that currency then counts one to one
        // with the base currency.
        val arfolyam = if (isMissingOrNull) 1.0 else rs.getString(arfolyamOszlop).replace(',', '.').toDoubleOrNull() ?: 1.0
        val penznem = fizetes.penznemtype(fizetoeszkozid,
          App.ekezetconvert(adatbazis.mezo(rs,"hosszunev")),
          App.ekezetconvert(adatbazis.mezo(rs,"rovidnev")),
          App.ekezetconvert(adatbazis.mezo(rs,"rnev")),
          arfolyam, alappenznem,
          tamogatott(fizetoeszkozid, alappenznem))
        // Every matching slot within the first 11 positions gets the same penznemtype object.
        for(x in 0..gyorsgomb.size-1) if(x<11 && gyorsgomb[x].trim() == fizetoeszkozid.toString())penzgombok[x]=penznem
      }
    }
    // Default selection is the button for id 0, else the first supported button, else -1 with
    // nothing selected.
    var megvan=penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }
    if(megvan==-1) megvan=penzgombok.indexOfFirst { it?.tamogatott==true }
    aktivgomb=megvan

    // csakborravalo "2" shows both mode buttons and restores the saved visszajaro choice.
    // Otherwise the buttons are hidden, and any value other than "0" fixes change mode. mentes is
    // false, so start-up writes nothing back.
    borravalogomblathato= b.ertek("csakborravalo")=="2"

    if (borravalogomblathato) {
      borravalogomg_Click(b.ertek("visszajaro")=="1", false)
    } else {
      borravalogomg_Click(b.ertek("csakborravalo")!="0", false)
    }

    // Runs on its own thread. The bill below is built without waiting for it.
    egyenlegbetolt()
    nyelvek.feltolt()
    // megtart false clears any payment rows and resets the paid total to zero.
    szamlalistafeltolt(false)
  }

  //kezelo esemenyek:
  fun nyelv_Click(nyelv: Int)
  {
    // Reselecting the active language does nothing. A change rebuilds the bill text but keeps the
    // entered payments.
    if (nyelv== nyelvek.aktivnyelv) return
    nyelvek.aktivnyelv=nyelv

    szamlalistafeltolt(true)
  }
  private fun egyenlegbetolt() { //vip kartya egyenleg lekerdezese, thread-del
    Thread({
      var v:vipvalasztype?= null
      // A failed query is logged and leaves v null, which clears both texts.
      try { v= App.vipegyenleg(ugyfelid) } catch (ex:Exception){globals.hiba(ex.message +globals.stacktrace(ex)) }
      ablak.runOnUiThread {
        // An answer for another card id is ignored, so a mismatched result shows nothing.
        if(v==null || v.vipid != ugyfelid)
        {
          vipegyenlegszoveg=""
          viplimitszoveg=""
        }
        else
        {
          vipegyenlegszoveg=globals.szamformaz(v.egyenleg)+App.alappenznem
          // The limit line appears only for a positive leemeet.
          viplimitszoveg = if(v.leemeet>0) globals.szamformaz(v.leemeet)+App.alappenznem else ""
        }
      }
    },"vipegyenleg").start()
  }

    /**
     * Rebuilds szamlalista and the bill totals from viptranzakciok. Each transaction adds a date
     * heading, item and modifier rows, then service fee, discount and a total row, all summed into
     * fizetendoosszeg. The VAT table and payable lines are rebuilt afterwards. megtart true keeps
     * the payment rows and re-applies the current paid total.
     */
    private fun szamlalistafeltolt(megtart: Boolean) {
        // The totals restart at zero because every call rebuilds them from the downloaded data.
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
                // A row is a main line when it has no menu id or is the menu's own row. Menu
                // components are listed but add nothing to the sums.
                val fosor = if (t.menu_id != null) t.menu_id == t.rendelesid else true
                var osszeg = ""
                if (fosor) {
                    // Line amount is teljesarmod times quantity, rounded away from zero to
                    // App.alappenzkerek decimals.
                    val sor = Round(t.teljesarmod * t.termekdarab, alapkerek, kerek)
                    osszeg = ToString(sor)
                    // The discount per line is the full-price amount minus the same quantity at
                    // termekarmod. For example, teljesarmod 1200, termekarmod 1000 and 2 pieces
                    // add 2400 − 2000 = 400.
                    kedvezmeny += sor - Round(t.termekarmod * t.termekdarab, alapkerek, kerek)
                    // The service fee is charged on the discounted price, only for lines with
                    // termekszerviz 0; when elvitelszerviz is "1", takeaway lines are also
                    // excluded. For example, 2 × 1000 at a szervizdij of 10 adds 200.
                    if (t.termekarmod > 0 && t.termekszerviz == 0)
                        if ( b.ertek("elvitelszerviz") != "1" || t.elviteles == 0) {
                            val szerv = Round(t.termekarmod * t.termekdarab, alapkerek, kerek) * aktszerviz / 100
                            szervizdij += szerv
                        }
                    fizetendoosszeg += sor
                    fizetendoosszeg_akt += sor
                }
                // Zero-priced rows are displayed only when nullaforintos is "1". The sums above
                // were already taken, so this test changes only the display.
                if(b.ertek("nullaforintos") == "1" || t.teljesarmod != 0.0)
                    szamlalista.add(szamlasor(t.darab, nyelvek.tetelnev(t), osszeg, 0))
                // Quantity modifiers (tipus 1) show a signed amount and its value at the item's
                // price. For example, mennyiseg 0.5 × darab 2 shows +1 kiszerelesnev, valued at 1
                // × teljesarmod. Other modifiers are listed only when they have a nonzero price.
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
            // The service total is rounded once per transaction before it is added.
            if (szervizdij > 0) {
                val sz = Round(szervizdij, alapkerek, kerek)
                fizetendoosszeg += sz
                fizetendoosszeg_akt += sz
                szamlalista.add(szamlasor("", b.ertek("szernev"),
                   ToString(sz), 0 ))
            }
            // The discount is subtracted from both the grand total and the transaction total, and
            // shown as a negative row.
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
        // The grand total is rounded again after all transactions. vegosszegkitesz then applies
        // cash rounding to this value.
        fizetendoosszeg = Round(fizetendoosszeg, alapkerek, kerek)
        fizetendoszoveg = szamformaz(fizetendoosszeg) + App.alappenznem
        afafeltolt()
        vegosszegkitesz()
        // Reassigning runs the setter against the new total. A fresh build resets the paid total
        // to zero.
        fizetesosszeg = if (megtart) fizetesosszeg else 0.0
        valtozas++
    }

    /**
     * Merges the VAT rows of all transactions into one table. Rows with the same afaid, rate and
     * szervizdije add up their net, VAT and gross; 0% rows are never merged. The name depends on
     * szervizdije: 1 uses the service-fee name, 2 and 3 use Futárdíj, and any other value uses the
     * row's afanev, each followed by the rate.
     */
    private fun afafeltolt(){
        val lista: MutableList<afabonttype> = mutableListOf()
        for(v in viptranzakciok){
            for(a in v.afabontas){
                var avan = lista.firstOrNull { it.afaid == a.afaid && it.afa_ertek == a.afa_ertek && it.szervizdije == a.szervizdije && it.afa_ertek != 0.0}
                if(avan != null)
                {
                    avan.brutto += a.brutto
                    avan.afa += a.afa
                    avan.netto += a.netto
                }
                else {
                    // New merged rows are separate objects, so adding later amounts does not
                    // change the downloaded rows.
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

        // afaosszevonas "1" passes the merged list through globals.afaosszevonas before display.
        if (b.ertek("afaosszevonas") == "1")
            afalist.addAll(globals.afaosszevonas(lista))
        else
            afalist.addAll(lista)
        }

    /**
     * Rebuilds the payable lines and fizetendoosszeg_total. Cash rounding applies only when every
     * payment row and the selected button are id 0. In Ft it rounds to a multiple of 5, in Eu to a
     * multiple of 0.05; remainders below 3 (or 0.03) round down, the rest up.
     */
    fun vegosszegkitesz() {
        fizetendolist.clear()
        var kerekitesosszeg = 0.0

        // An empty fizeteslist counts as all id 0, so before any payment is entered the selected
        // button alone decides.
        val csakkp = fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L
        if ( App.alappenznem == " Ft" && csakkp )
            // For example, 1232 Ft leaves remainder 2 and is rounded by −2 to 1230; 1233 leaves
            // remainder 3 and is rounded by +2 to 1235.
            with (fizetendoosszeg % 5){
                if (this != 0.0)
                    kerekitesosszeg = if (this < 3.0) -1 * this else 5.0 - this
            }
        if (App.alappenznem == " Eu" && csakkp)
            // Works in hundredths with BigDecimal. For example, 12.37 Eu becomes 1237, remainder
            // 2, rounding −0.02 to 12.35; 12.38 leaves remainder 3 and rounds +0.02 to 12.40.
            with(fizetendoosszeg.toBigDecimal().times(100.toBigDecimal()).remainder(5.toBigDecimal())){
                if (signum() !=0)
                    kerekitesosszeg = if (compareTo(3.toBigDecimal()) < 0) -1 * this.toDouble() / 100
                        else 0.05 - this.toDouble() / 100
                kerekitesosszeg = Round(kerekitesosszeg, 2)
        }
        // The subtotal and rounding rows appear only when the rounding is nonzero. The rounding
        // row carries its amount and kerekites 1, so the print snapshot can find it.
        if (kerekitesosszeg != 0.0) {
            fizetendolist.add(fizetes.fizetendotype( App.szava("Összesen:"),
                szamformaz(fizetendoosszeg) + App.alappenznem, false,16))
            fizetendolist.add(
                fizetes.fizetendotype( App.szava("Kerekítés:"),
                szamformaz(kerekitesosszeg.toDouble()) + App.alappenznem,
                false,16,kerekitesosszeg,1)
            )
        }
        // The rounded total drives the remaining and tip texts through the self-assignment at the
        // end.
        fizetendoosszeg_total = fizetendoosszeg + kerekitesosszeg
        fizetendolist.add(
            fizetes.fizetendotype( App.szava("Fizetendő:"),
            szamformaz(fizetendoosszeg_total) +
                    App.alappenznem, true, if (szamlarendez("forintkiemeles") == 1) 32 else 16))
        // When a button with id 3 is loaded, the total is also shown converted at that button's
        // rate as Eu, rounded to two decimals. A zero rate adds no line.
        penzgombok.firstOrNull {it?.fizetoeszkozid == 3L}?.let {
            if (it.arfolyam != 0.0) fizetendolist.add(
                fizetes.fizetendotype( "", "(" +
                    szamformaz(Round(fizetendoosszeg_total / it.arfolyam, 2)) + " Eu)", true, if (szamlarendez("eurokiemeles") == 1) 32 else 16
            )
            )
        }
        // Self-assignment runs the fizetesosszeg setter again, so the remaining and tip texts use
        // the new total.
        fizetesosszeg = fizetesosszeg
    }
    /**
     * Reads the third line of the szamlarendez setting as a pair of flags, forint first and euro
     * second. For example, a third line of "1,0" gives forintkiemeles 1 and eurokiemeles 0. Fewer
     * than three lines, a missing second value or a non-number gives 0.
     */
    private fun szamlarendez(mit: String): Int {
        try {
            val rendezek = b.ertek("szamlarendez").split('\n')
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
    /**
     * Accepts a comma or dot decimal. Empty or unparsable text gives 0.0; for example, ",5" gives
     * 0.5.
     */
    private fun szamertek() = fizetosszeg.replace(',', '.').toDoubleOrNull() ?: 0.0

    /**
     * A tap on another currency selects it. A second tap on the selected one fills in the amount
     * still due in that currency. Empty or unsupported buttons and taps during settlement do
     * nothing, and exceptions are only logged.
     */
    fun penzgomb0_Click(i: Int) { try {
        if (fut) return else penzgombok.getOrNull(i)?.let { akt ->
        if (akt.tamogatott) {
        // Sums the rows of other currencies, converted and rounded. Rows already in this currency
        // are left out of the amount already paid.
        if (i == aktivgomb) { var fizetett = 0.0
            fizeteslist.forEach {
                if (it.penznem != akt.fizetoeszkozid) fizetett += Round((it.arfolyam * it.osszeg), App.alappenzkerek) }
        if (fizetett < fizetendoosszeg_total) {
            // For a button other than id 0, the payable lines are rebuilt first, because cash
            // rounding needs the selected button to be id 0.
            if ((App.alappenznem == " Ft" || App.alappenznem == " Eu") && akt.fizetoeszkozid != 0L )
                vegosszegkitesz()
            // Computes the amount due in this currency, stepped up by 0.01 until its rounded base
            // value covers the rest. For example, 6001 due at rate 400 gives 15.00, worth 6000, so
            // it becomes 15.01, worth 6004.
            var x = Round((fizetendoosszeg_total - fizetett) / akt.arfolyam, 2)
            while (Round(akt.arfolyam * x, App.alappenzkerek) < fizetendoosszeg_total - fizetett)
                x += 0.01
            // Written with a comma like keypad input, then stored in the selected row or in a new
            // row.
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
            // Rebuilt because cash rounding depends on the selected button.
            vegosszegkitesz()
        } } } } catch (e: Exception) { hiba(e.message + stacktrace(e)) } }

    fun fizetesgrid_valaszt(i: Int){ if (fut) return
        // Tapping the selected row again deselects it and clears the entry text.
        kijeloltsor = if (kijeloltsor == i) -1 else i
        fizetesgrid_SelectionChange()
    }

    /**
     * Loads the selected row's amount into the entry text and moves the active button to that
     * row's currency. With no selection, the text is cleared.
     */
    private fun fizetesgrid_SelectionChange() {
        val sor = fizeteslist.getOrNull(kijeloltsor)
        if (sor == null) {
            fizetosszeg = ""
            return
        }
        fizetosszeg = hu.ixsavan.ixsavan.tableload.Math.ToString(sor.osszeg).replace('.', ',')
        if (aktpenznem()?.fizetoeszkozid != sor.penznem) {
            // a grid sora szinkronban a gombokkal: a megfelelő pénznemre állunk
            val g = penzgombok.indexOfFirst { it != null && it.fizetoeszkozid == sor.penznem }
            // If no button carries the row's currency, the active button stays as it was.
            if (g != -1) aktivgomb = g
        }
    }

    /**
     * Writes the entry text into the selected row, or appends and selects a new row in the active
     * currency. It then sums the paid total as each row's amount times its rate, rounded per row.
     * Nothing happens without an active currency. vegosszegkitesz runs before the total is set, so
     * the setter compares against the updated total.
     */
    private fun fizetesgridfrissit() {
        val akt = aktpenznem() ?: return
        var sor = fizeteslist.getOrNull(kijeloltsor)
        if (sor == null) {
            sor = fizetestype().also {
                it.osszeg = szamertek()
                it.hosszunev = akt.hosszunev + ":"
                it.rovidnev = akt.rovidnev
                it.penznem = akt.fizetoeszkozid
                it.alappenznem = akt.alappenznem
                it.arfolyam = akt.arfolyam
            }
            fizeteslist.add(sor)
            kijeloltsor = fizeteslist.size - 1
        } else {
            sor.osszeg = szamertek()
        }
        var fizetett = 0.0
        for (fz in fizeteslist)
            fizetett += hu.ixsavan.ixsavan.tableload.Math.Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
        vegosszegkitesz()
        fizetesosszeg = fizetett
        valtozas++
    }

    fun szam1_Click(szam: String) {
        if (fut) return
        // A leading zero is ignored, so "0" cannot start an amount. Every accepted digit updates
        // the row at once.
        if (szam == "0" && fizetosszeg == "") return
        fizetosszeg += szam
        fizetesgridfrissit()
    }

    fun szam00_Click() {
        if (fut) return
        // "00" is ignored on an empty entry, for the same reason.
        if (fizetosszeg != "") {
            fizetosszeg += "00"
            fizetesgridfrissit()
        }
    }

    fun tizedes_Click() {
        if (fut) return
        // Only one decimal separator is accepted. A leading comma is allowed and parses as, for
        // example, ",5" = 0.5.
        if (!(fizetosszeg.contains(',') || fizetosszeg.contains('.'))) {
            fizetosszeg += ","
            fizetesgridfrissit()
        }
    }

    fun vissza_Click() {
        if (fut) return
        if (fizetosszeg != "") {
            // Deleting down to an empty entry leaves the row in place with amount 0.
            fizetosszeg = fizetosszeg.substring(0, fizetosszeg.length - 1)
            fizetesgridfrissit()
        }
    }

    /** A kijelölt sor törlése */
    fun nagygomb_Click() {
        if (fut) return
        val i = kijeloltsor
        if (i < 0 || i >= fizeteslist.size) return
        // Removing a row also clears the selection, so the next input starts a new row. The paid
        // total is then summed again from the remaining rows.
        kijeloltsor = -1
        fizeteslist.removeAt(i)
        var fizetett = 0.0
        for (fz in fizeteslist)
            fizetett += hu.ixsavan.ixsavan.tableload.Math.Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
        fizetesosszeg = fizetett
        fizetesgrid_SelectionChange()
        // Rebuilt last, because removing rows can switch cash rounding on or off.
        vegosszegkitesz()
        valtozas++
    }

    /** Visszajáró/borravaló mód váltása; mentes esetén a beállítás el is mentődik. */
    fun borravalogomg_Click(visszajaro: Boolean, mentes: Boolean = true) {
        // Updates the mode and label at once. Only when mentes is true and the value changed is it
        // written to the in-memory settings and the settings table.
        visszajaroaktiv = visszajaro
        borravalocimke = App.szava(if (visszajaro) "Visszajáró:" else "Borravaló:")
        val ertek = if (visszajaro) "1" else "0"
        if (mentes && b.ertek("visszajaro") != ertek) {
            // frissitjuk a memoriaban tartott beallitasokat is
            (b as MutableMap<String, String>)["visszajaro"] = ertek
            try {
                adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                    "UPDATE settings SET modo = 1, value = ? WHERE var = 'visszajaro'", ertek)
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        }
    }

    fun bezar() {
        // Ignored while settlement runs.
        if (fut) return
        lathato = false
        kesz()
    }

    /**
     * True for penztartipus 3, 6, 11, 14 or 15 with a non-empty vonalkodpenztarport. rendezes uses
     * the same test to choose the fiscal-device path.
     */
    private fun priorszamla(): Boolean =
        setOf("3", "6", "11", "14", "15").contains(b.ertek("penztartipus"))
            && b.ertek("vonalkodpenztarport") != ""

    /**
     * The Számla button is shown when either invoice path is configured.
     */
    fun szamlalathato(): Boolean = priorszamla() || b.ertek("szamlazzhu") != ""

    fun szamla_Click() {
        try {
            // Opens only one invoice dialog at a time, and only when the payments cover the total.
            if (fut || prioszamlaablak != null || szamlazzablak != null) return
            if (!nagyfizetenabled || fizeteslist.isEmpty()) return
            priorszamlatorles()
            // atutalase inspects the payment currency ids. When it is true and szamlazzhu is set,
            // that dialog is used even if priorszamla is also configured.
            val atutalas = szamlazz.atutalase(fizeteslist.map { it.penznem })
            if (b.ertek("szamlazzhu") != "" && (atutalas || !priorszamla())) {
                szamlazzablak = szamlazzhuszamla(ablak, atutalas) { s ->
                    szamlazzablak = null
                    // A null result means the dialog was dismissed, and nothing is paid.
                    if (s == null) return@szamlazzhuszamla
                    s.adatokba()
                    // Passing true keeps the invoice data just stored instead of clearing it.
                    nagyfizet_Click(true)
                }
                return
            }
            prioszamlaablak = prioszamla(ablak) { p ->
                prioszamlaablak = null
                if (p == null) return@prioszamla
                // The customer fields are trimmed and stored for the fiscal device before payment
                // starts.
                priorszamlaadatok.adoszam = p.adoszam.trim()
                priorszamlaadatok.nev = p.nev.trim()
                priorszamlaadatok.varos = p.varos.trim()
                priorszamlaadatok.utca = p.utca.trim()
                priorszamlaadatok.hazszam = p.hazszam.trim()
                priorszamlaadatok.ira = p.ira.trim()
                nagyfizet_Click(true)
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Prints the bill on a background thread from a snapshot of the VAT table and totals. No
     * payment is made.
     */
    fun elonyugta_Click() {
        try {
            if (fut) return
            // The rounding amount is taken from the entry marked kerekites 1, or 0.0 when
            // vegosszegkitesz added none.
            val nyomtatando = nyomtatasadat(
                afalist.toList(), fizetendoosszeg, fizetendoosszeg_total,
                fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
            )
            Thread({
                try {
                    szamlanyomtatas(nyomtatando)
                } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            }, "vipelonyugta").start()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Checks and starts a payment, and a plain payment clears invoice data first. globals.maxfiz,
     * when set, caps fizetendoosszeg. In tip mode without vevoadomany, a tip above 400% of the
     * unrounded bill is refused, and a tip above 20% needs a yes.
     */
    fun nagyfizet_Click(szamla: Boolean = false) {
        try {
            if (fut) return
            if (!szamla) priorszamlatorles()
            if (!nagyfizetenabled || fizeteslist.isEmpty()) return
            val maxfiz = globals.maxfiz
            if (maxfiz != null && fizetendoosszeg > maxfiz) {
                App.uzenet(ablak, App.szava("Nincs jogosultsága ekkora összeghez!"), null)
                return
            }
            val borravaloosszeg = fizetesosszeg - fizetendoosszeg
            val adomany = b.ertek("vevoadomany") == "1"
            // For example, a 5000 bill paid with 26000 leaves 21000, which is over 400% (20000)
            // and refused. Paid with 6500, it leaves 1500, which is over 20% (1000), so the user
            // must confirm.
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 4 && !visszajaroaktiv && !adomany) {
                App.uzenet(ablak, App.szava("A borravaló több mint 400%!"), null)
                return
            }
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 0.2 && !visszajaroaktiv && !adomany) {
                // megerősítés után folytatódik a fizetés
                App.uzenet(ablak, App.szava("A borravaló több mint 20%!"), msgtipus.IgenNem) { valasz: Int ->
                    if (valasz == 1) nagyfizet_vege()
                }
                return
            }
            nagyfizet_vege()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    /**
     * Sets fut and runs rendezes on a background thread. The payment rows are copied first because
     * rendezes lowers each row's osszeg as it spends them. The print data is taken now, so later
     * screen changes do not reach the receipt.
     */
    private fun nagyfizet_vege() {
        if (fut) return
        fut = true
        try {
            val fizetesek = fizeteslist.map { fz ->
                fizetestype().also {
                    it.penznem = fz.penznem
                    it.osszeg = fz.osszeg
                    it.arfolyam = fz.arfolyam
                    it.hosszunev = fz.hosszunev
                    it.rovidnev = fz.rovidnev
                    it.alappenznem = fz.alappenznem
                }
            }
            val nyomtatando = nyomtatasadat(
                afalist.toList(), fizetendoosszeg, fizetendoosszeg_total,
                fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
            )
            Thread({
                val r = rendezes(fizetesek)
                // The invoice data is cleared whatever the outcome.
                priorszamlatorles()
                // The receipt prints only after full success.
                if (r.sikeres) {
                    try {
                        szamlanyomtatas(nyomtatando)
                    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                }
                ablak.runOnUiThread {
                    fut = false
                    if (r.uzenet != "") App.uzenet(ablak, r.uzenet, null)
                    // The screen closes on success, or when some payment already reached the
                    // server, so a partly posted payment is not offered again. Otherwise it stays
                    // open for another try.
                    if (r.sikeres || r.valtozas) {
                        lathato = false
                        kesz()
                    }
                }
            }, "vipfizetes_rendezes").start()
        } catch (ex: Exception) {
            fut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


    private fun masikterminal(): Boolean {
        // Beallitasok alapjan allapitja meg, hogy valamely nem
        // Android-barat terminal van-e bekapcsolva
        return b.ertek("saltpayvisa") == "1"  || b.ertek("saltpayvisa") == "3" || b.ertek("raifvisa") == "1" || b.ertek("vivavisa") == "1" || b.ertek("vivavisa") == "10" || b.ertek("novovisa") == "1" ||
                b.ertek("otpvisa") == "1" || b.ertek("festivisa") == "1" || b.ertek("festivisa") == "2" || b.ertek("hpvisa") == "1" || b.ertek("hpvisa") == "2" || b.ertek("khvisa") == "1"
    }

    /**
     * Runs on the settlement thread. For each transaction in order, it takes amounts from the
     * payment rows until szamla_vegosszeg is covered, runs a card payment when a terminal is
     * connected, posts each share to the server and records it locally. It then applies Ft cash
     * rounding and issues an invoice or a fiscal receipt. Any early return leaves sikeres false;
     * valtozas tells the caller that something was already posted.
     */
    private fun rendezes(fizetesek: List<fizetestype>): rendezesvalasz {
        // A paraméterben kapott fizetesek tipusu listába bekerug összegeket
        // rendezi a tranzakciokba.
        val visszatero = rendezesvalasz()
        return try {
            val db = adatbazis.kapcsolat()
            for ((j, tranz) in viptranzakciok.withIndex()) {
                val vipfizeteslist = mutableListOf<fizetestype>()
                // Megkeresem azt a fizeteset, amibol az aktualis tranzakcio szamlarendezesi
                // osszeget le tudom vonni. Amikor ez a fizetesi osszeg nulla lesz,
                // kilepek
                var aktfizetendo = tranz.szamla_vegosszeg
                // Payment rows are consumed in order. fizetesek is shared across transactions, so
                // leftovers carry into the next transaction.
                for (i in fizetesek.indices) {
                    if (aktfizetendo <= 0) break
                    val f = fizetesek[i]
                    // Figyelem! Az utolso fizetesi modnal kilepesi feltetelnek
                    // az addigra benne levo osszegek szamitasa utan lesz szukseges
                    if (f.osszeg <= 0 && i != fizetesek.size - 1) continue
                    val uj = fizetestype()
                    uj.arfolyam = f.arfolyam
                    uj.penznem = f.penznem
                    uj.hosszunev = f.hosszunev
                    uj.alappenznem = f.alappenznem

                    // For example, take transactions of 3000 and 2000 and rows [id 0: 4000, id 1:
                    // 1000] at rate 1. The first transaction takes 3000 from the cash row, leaving
                    // 1000. The second takes that 1000, and the last row covers the remaining
                    // 1000.
                    if (f.osszeg * f.arfolyam > aktfizetendo && f.osszeg > 0 || i == fizetesek.size - 1) {
                        if (f.arfolyam == 1.0) {
                            f.osszeg -= aktfizetendo
                            uj.osszeg = aktfizetendo
                        } else {
                            // A foreign-currency share is the due base amount divided by the rate,
                            // rounded to two decimals.
                            f.osszeg -= Math.Round(aktfizetendo / f.arfolyam, 2)
                            uj.osszeg = Math.Round(aktfizetendo / f.arfolyam, 2)
                        }
                        aktfizetendo = 0.0
                    } else {
                        uj.osszeg = f.osszeg
                        // A row that does not cover the rest is spent whole, and its converted
                        // value is subtracted from what is due.
                        aktfizetendo -= if (f.arfolyam == 1.0) f.osszeg else Math.Round(f.osszeg * f.arfolyam, App.alappenzkerek)
                        f.osszeg = 0.0
                    }
                    vipfizeteslist.add(uj)
                }

                // Ellenorzom, hogy vannak-e bankkartyaval tortent fizetesek
                var vanVisaFizetes = 0.0
                // Sums the card amounts in this transaction. Id 1 always counts and id 0 never
                // does. Other ids count when fpatkuld is 1 and either saltpayvisa is "2", or
                // otpvisa is "1" with adoparos1 equal to "o2" (any case) or "33".
                val teya = (b.ertek("saltpayvisa") == "2")
                for (f in vipfizeteslist) {
                    // penznem = 1 eseten ez mindig bankkartya
                    when (f.penznem) {
                        0L -> continue
                        1L -> vanVisaFizetes += f.osszeg
                        else -> {
                            // Ellenorzom, hogy bankkartya fizetes-e so a fpatkuld alapján tudom eldonteni
                            var fpatkuld = 0
                            var adoparos = ""
                            // If the id has no row, fpatkuld stays 0 and the payment is not
                            // treated as card.
                            adatbazis.ExecuteReader(db, "SELECT IFNULL(fpatkuld, 0) as fpatkuld, IFNULL(adoparos1, '') as adoparos1 FROM fizetoeszkoz WHERE fizetoeszkozid = ?", f.penznem).use { adattabla ->
                                while (adattabla.moveToNext()) {
                                    fpatkuld = if (adatbazis.mezo(adattabla, "fpatkuld").toDoubleOrNull() != null) adatbazis.mezo(adattabla, "fpatkuld").toDouble().toInt() else 0
                                    adoparos = adatbazis.mezo(adattabla, "adoparos1")
                                }
                            }
                            if (teya && fpatkuld == 1) {
                                f.fpatkuld = 1
                                vanVisaFizetes += f.osszeg
                            } else if (b.ertek("otpvisa") == "1" && ((adoparos.lowercase(Locale.ROOT) == "o2") || (adoparos == "33")) && fpatkuld == 1) {
                                vanVisaFizetes += f.osszeg
                            }
                        }
                    }
                }

                // Card handling happens only with a connected terminal. Without one, the shares
                // are posted as entered.
                if (b.pos_csatlakoztatva && vanVisaFizetes != 0.0) {
                    if (teya && vanVisaFizetes > 0) {
                        val tv = fizetesmodok.teyav2fizet(vanVisaFizetes, vipfizeteslist, mutableListOf(), ablak, "", "", null, 0)
                        // A failed terminal payment stops settlement here. valtozas stays as
                        // earlier transactions left it.
                        if (tv.siker == 0) return visszatero
                        visszatero.valtozas = true
                    } else if (masikterminal()) { // Mas bankkartya terminal Androidon nem tamogatott
                        visszatero.uzenet = App.szava("A beállított bankkártya terminál Androidon nem támogatott (csak a Teya poslink).")
                        return visszatero
                    }
                }

                // Betolom a vipfizeteslist fizetesi modokat
                for (f in vipfizeteslist) {
                    // Ellenorzom, hogy mindegyiket be tudom e vinni szerverre
                    val fm: forgalommezoktype = globals.forgalommezok ?: error("vipfizetes: nincs forgalommezok")
                    // Each posted share gets the next id after the stored counter. The counter
                    // advances only after the local write commits, so a failed post leaves it
                    // unchanged.
                    val tranid: Long = fm.vip_tranzakcio + 1L
                    val content = try {
                        val postParams = listOf(
                           "apikey" to apikey,
                            "eredetietteremid" to tranz.etterem_id.toString(),
                            "asztalrendeles_id" to tranz.asztalrendelesid.toString(),
                            "tranzakcioid" to tranz.tranzakcioid.toString(),
                            "ujtranzakcioid" to tranid.toString(),
                            "ugyfel_id" to ugyfelid.toString(),
                            "user_id" to globals.userid.toString(),
                            "gep_id" to App.gepid.toString(),
                            "helyszin_id" to App.helyszin.toString(),
                            "tran_tipus" to "2",
                            "vt_penznem" to f.penznem.toString(),
                            "osszeg" to Math.ToString(f.osszeg).replace(',', '.'),
                            "vt_munkanap_id" to App.aktmunkanap.toString()
                        )
                        // The server replies "1" on success. Any other reply is shown to the user
                        // and stops settlement, and a network exception gives the connection error
                        // message.
                        globals.felhopost(globals.felhocim() + "v30/viptranspay3.php", postParams).trim()
                    } catch (error: Exception) {
                        globals.hiba(error.message + globals.stacktrace(error))
                        visszatero.uzenet = App.szava("Szerver kapcsolódási hiba!")
                        return visszatero
                    }
                    if (content == "1") {
                        // valtozas is set before the local write, so the screen closes once the
                        // server has accepted any share.
                        visszatero.valtozas = true

                        // The local record and the szinkron counter are written in one database
                        // transaction. If either write fails, both roll back and the exception
                        // reaches the outer catch.
                        db.beginTransaction()
                        try {
                            adatbazis.ExecuteNonQuery(
                                    db, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id, helyszin_id) " +
                                    " VALUES (?, ?, ?, ?, ?, ?, ?, 2, ?, ?)", tranid, f.penznem, ugyfelid,
                                    globals.userid, App.gepid, globals.curtime(), f.osszeg, App.aktmunkanap, App.helyszin)
                            db.execSQL("UPDATE szinkron SET vip_tranzakcio = '${tranid}'")
                            db.setTransactionSuccessful()
                            // Set only after setTransactionSuccessful, so the in-memory counter
                            // never gets ahead of the stored one.
                            fm.vip_tranzakcio = tranid
                        } finally {
                            db.endTransaction()
                        }
                    } else {
                        visszatero.uzenet = App.szava(content)
                        return visszatero
                    }
                }

                // Kept before rounding for the reconciliation call after a fiscal sale.
                val eredetiosszeg = tranz.szamla_vegosszeg
                var kerekitesosszeg = 0.0

                // Szamla vegosszegenek kerekitese a helyi kerekitesi szabalyok
                // szerint - magyar forint eseten csak!

                if (App.alappenznem == " Ft") {
                    // Rounds to 5 Ft only when every share of this transaction is id 0; for
                    // example, 1232 becomes 1230 and 1233 becomes 1235. The adjustment is added to
                    // the first share.
                    if (vipfizeteslist.all { it.penznem == 0L }) {
                        kerekitesosszeg = if (tranz.szamla_vegosszeg % 5 < 3) -1 * (tranz.szamla_vegosszeg % 5) else 5 - (tranz.szamla_vegosszeg % 5)
                    }
                    if (kerekitesosszeg != 0.0) {
                        if (vipfizeteslist.isNotEmpty()) vipfizeteslist[0].osszeg += kerekitesosszeg
                    }
                }

                // The rounded total is stored back on the transaction and used by the invoice and
                // fiscal calls below.
                tranz.szamla_vegosszeg += kerekitesosszeg

                val penztartipus: String = b.ertek("penztartipus")
                // On the invoice path, only a single payment share gets an invoice. Mixed payments
                // show a message, issue no invoice, and settlement continues.
                if (szamlazz.kell()) {
                    // Szamlat csak egyetlen fizetesi mod eseten allitok ki
                    if (vipfizeteslist.size > 1) priorcash.ablakuzenet(App.szava("Vegyes fizetés számla esetében nem lehetséges!"))
                    else {
                        val grid = termekgridtype_alap()
                        grid.termekek.addAll(tranz.termekek)
                        try {
                            szamlazz.kiallitas(
                                ablak as Activity, tranz.asztalrendelesid, grid,
                                tranz.szamla_vegosszeg, vipfizeteslist, null,
                                tranz.afabontas, 0.0, "")
                        } finally {
                            // The finally detaches the grid's korchange listener from each
                            // product, whatever kiallitas does.
                            grid.termekek.forEach { it.korchange.remove(grid.korchangefigyelo) }
                        }
                    }
                } else if (setOf("3", "6", "11", "14", "15").contains(penztartipus) && b.ertek("vonalkodpenztarport") != "") {
                    // Ha a helyi fiskalis eszkoz Prior nyomtatot hasznal, akkor ezzel
                    // adom ki a rendelest!

                    val grid = termekgridtype_alap()
                    grid.termekek.addAll(tranz.termekek)
                    try {
                        var kilep = false
                        // Repeats the sale while the device asks for a retry. siker 1 records the
                        // reconciliation and moves on, ujra 0 stops settlement without success,
                        // and any other reply tries again.
                        while (!kilep) {
                            // penztartipus 14 and 15 use epriorcash, with 15 passing one extra
                            // trailing argument. The other types use priorcash.
                            val prvalasz = if (penztartipus == "14") {
                                epriorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null)
                            } else if (penztartipus == "15") {
                                epriorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null, 0)
                            } else {
                                priorcash.eladas(
                                    grid, vipfizeteslist, tranz.afabontas, tranz.szamla_vegosszeg, "",
                                    kerekitesosszeg, 0.0, "", 0, mutableListOf(), 0.0, null, 0, null,
                                    null)
                            }
                            when {
                                prvalasz.siker == 1 -> {
                                    kilep = true
                                    priorcashkozos.vipkiegyenlitesprior(db, tranz.asztalrendelesid, eredetiosszeg, prvalasz.transzam)
                                }
                                prvalasz.ujra == 0 -> return visszatero
                            }
                        }
                    } finally {
                        grid.termekek.forEach { it.korchange.remove(grid.korchangefigyelo) }
                    }
                }
                // A 600 ms pause separates consecutive transactions; there is none after the last.
                if (j < viptranzakciok.size - 1) Thread.sleep(600)
            }
            // Reached only when every transaction got through all of the steps above.
            visszatero.sikeres = true
            visszatero
        } catch (ex: Exception) {
            // Unexpected errors are logged, and the answer built so far is returned with sikeres
            // false.
            globals.hiba(ex.message + globals.stacktrace(ex))
            visszatero
        }
    }


    /**
     * Builds the receipt text for all downloaded transactions and sends it to this machine's
     * receipt printer. The layout follows the printer's karakterszam. It appends header, logo
     * line, item lines, per-transaction totals, the optional VAT table, rounding, payable amount,
     * euro line, info and footer texts in that order, then feed lines and the vag code. Any
     * exception is logged.
     */
    private fun szamlanyomtatas(n: nyomtatasadat) {
        try {
            var DB2: SQLiteDatabase = adatbazis.kapcsolat()
            var printer: printertype = printertype()

            var vannyomtato: Boolean = false
            // Only the first printer row for this machine is used. With none, nothing prints.
            adatbazis.ExecuteReader(
                DB2,
                "SELECT * FROM printer_gep_szamla JOIN printer ON printer_id = printerid WHERE gep_id = ?",
                App.gepid
            ).use { printerrs ->
                if (printerrs.moveToFirst()) {
                    vannyomtato = true

                    printer.karakterszam = adatbazis.mezo(printerrs, "karakterszam").toDoubleOrNull()?.toInt() ?: 0
                    printer.eleje_sor_szam = adatbazis.mezo(printerrs, "eleje_sor_szam").toDoubleOrNull()?.toInt() ?: 0
                    printer.vege_sor_szam = adatbazis.mezo(printerrs, "vege_sor_szam").toDoubleOrNull()?.toInt() ?: 0
                    printer.tipus = adatbazis.mezo(printerrs, "tipus").toDoubleOrNull()?.toInt() ?: 0
                    printer.margo = adatbazis.mezo(printerrs, "margo").toDoubleOrNull()?.toInt() ?: 0
                    printer.printernev = adatbazis.mezo(printerrs, "printernev")

                    if (printer.tipus == 2) {
                        // For type 2, the stored value is a host, optionally followed by ":port".
                        // Without a port, or with an unparsable one, 9100 is used.
                        var iparray: List<String> = adatbazis.mezo(printerrs, "ip").split(':')
                        printer.ip = iparray[0]
                        printer.port = if (iparray.size == 1) 9100 else iparray[1].trim().toIntOrNull() ?: 9100
                    } else if (printer.tipus == 3) {
                        printer.ip = adatbazis.mezo(printerrs, "ip")
                    }
                }
            }

            // ha nincs nyomtató, akkor semmit sem nyomtatunk
            if (!vannyomtato) {
                return
            }

            // Types other than 2, 3 and 4 are reported and not printed.
            if (printer.tipus != 2 && printer.tipus != 3 && printer.tipus != 4) {
                hiba(
                    "vipfizetes szamlanyomtatas: a(z) " + App.ekezetconvert(printer.printernev) + " Windows nyomtató, Androidról nem nyomtatható"
                )
                return
            }

            var s = ""

            // Control sequences are built from character codes by szamlanyomtatasKodok and
            // inserted around the text below.
            var kodlap: String = szamlanyomtatasKodok(27, 116, 18)
            var logo: String = szamlanyomtatasKodok(28, 112, 1, 0)
            var kiemelt: String = szamlanyomtatasKodok(27, 33, 8)
            var dolt: String = szamlanyomtatasKodok(27, 33, 64)
            var sima: String = szamlanyomtatasKodok(27, 33, 0)

            var leftalign: String = szamlanyomtatasKodok(27, 97, 0)
            var centeralign: String = szamlanyomtatasKodok(27, 97, 1)
            var rightalign: String = szamlanyomtatasKodok(27, 97, 2)
            var vag: String = szamlanyomtatasKodok(29, 86, 1)
            var betu1: String = szamlanyomtatasKodok(29, 33, 0)
            var betu2: String = szamlanyomtatasKodok(29, 33, 17)

            var alapkerek: Int = App.alappenzkerek
            var penznem: String = App.alappenznem

            var kar: Int = printer.karakterszam
            // Column starts scale with the line width. For example, kar 48 gives menykezd 10,
            // nettokezd 14, arkezd 21 and afakezd 27.
            var vonal: String = "-".repeat(max(0, kar)) + "\n"
            var menykezd: Int = (kar.toDouble() * 0.22).toInt()
            var arkezd: Int = (kar.toDouble() * 0.453).toInt()
            var afakezd: Int = (kar.toDouble() * 0.58).toInt()
            var nettokezd: Int = (kar.toDouble() * 0.31).toInt()

            // Each layout text comes from the settings through szamlanyomtatasKepcsere. Empty
            // texts are left out below.
            var fejlec: String = szamlanyomtatasKepcsere(this, n, DB2, "fejlec")
            var fejlec2: String = szamlanyomtatasKepcsere(this, n, DB2, "fejlec2")
            var szamlainfo: String = szamlanyomtatasKepcsere(this, n, DB2, "szamlainfo")
            var lablec: String = szamlanyomtatasKepcsere(this, n, DB2, "lablec")
            // Default used when this helyszin has no row. szamlanyomtatasRendez reads only the
            // first line.
            var rendezes: List<String> = listOf("2222", "")

            adatbazis.ExecuteReader(
                DB2,
                "SELECT IFNULL(szamlarendez, '') as szamlarendez FROM helyszin WHERE helyszinid = ?",
                App.helyszin
            ).use { s2 ->
                if (s2.moveToFirst()) {
                    rendezes = adatbazis.mezo(s2, "szamlarendez").split('\n')
                }
            }

            var parama: StringBuilder = StringBuilder()

            // nyitó kódlap
            parama.append(kodlap)
            // üres sorok
            for (i: Int in 0..<printer.eleje_sor_szam) {
                parama.append('\n')
            }

            if (fejlec != "") {
                parama.append(
                    szamlanyomtatasRendez(
                        rendezes,
                        leftalign,
                        centeralign,
                        rightalign,
                        0
                    ) + htmlfeldolgoz(fejlec, kar)
                )
            }

            parama.append(centeralign + logo + leftalign)

            if (fejlec2 != "") {
                parama.append(
                    szamlanyomtatasRendez(
                        rendezes,
                        leftalign,
                        centeralign,
                        rightalign,
                        1
                    ) + htmlfeldolgoz(fejlec2, kar)
                )
            }

            parama.append(leftalign)
            // Header row: the item word, the quantity word from menykezd, and the amount word
            // flush right.
            s = szamlanyomtatasIgazit(App.szava("Tétel"), menykezd) + App.szava("Menny.")
            s = szamlanyomtatasIgazit(s, arkezd + 1) + App.szava("")
            var osszegszo: String = App.szava("Összeg")
            s = szamlanyomtatasIgazit(s, kar - osszegszo.length)
            parama.append(kiemelt + s + osszegszo + sima + '\n' + vonal)

            // Per-transaction sums are recomputed here from the transaction data rather than taken
            // from the screen fields.
            for (v: viptransdatavisszatype in viptranzakciok) {
                var fizetendoosszeg_akt: Double = 0.0
                var aktszerviz: Double = v.szervizdij
                var szervizdij: Double = 0.0
                var kedvezmeny: Double = 0.0

                parama.append(kiemelt + betu1 + v.datum + '\n' + sima)

                for (t: termekgridtyp_alap in v.termekek) {
                    // a nulla árú, menühöz nem tartozó tételek csak a nullaforintos beállítással kerülnek a számlára
                    if (!(t.menu_id == null && b.ertek("nullaforintos") != "1" && t.teljesarmod == 0.0)) {
                        var fotetel: Boolean =
                            t.menu_id == null || (t.menu_id == t.rendelesid)

                        if (fotetel) {
                            fizetendoosszeg_akt += Math.Round(
                                t.teljesarmod.times(t.termekdarab),
                                alapkerek,
                                kerek
                            )
                            kedvezmeny +=
                                Math.Round(
                                    t.teljesarmod.times(t.termekdarab),
                                    alapkerek,
                                    kerek
                                ) - Math.Round(t.termekarmod.times(t.termekdarab), alapkerek, kerek)

                            if (t.termekarmod > 0 && t.termekszerviz == 0 && (b.ertek("elvitelszerviz") != "1" || t.elviteles == 0)) {
                                szervizdij += (Math.Round(t.termekarmod.times(t.termekdarab), kerek) * aktszerviz) / 100
                            }
                        }

                        // fejléce, név, menny, ár, érték
                        // névdarabolás
                        // mennyiség árlejjebb
                        if (fotetel) {
                            s = t.termeknev_teljes
                            // darabolas wraps names to kar characters. Menu components wrap at kar
                            // − 3 behind a three-space indent.
                            for (ss: String in darabolas(s, kar)) {
                                parama.append(ss + '\n')
                            }
                        } else {
                            s = t.termeknev_teljes
                            for (ss: String in darabolas(s, kar - 3)) {
                                parama.append("   " + ss + '\n')
                            }
                        }

                        s = " ".repeat(max(0, menykezd))
                        if (fotetel) {
                            s += t.darab
                            // Non-negative unit prices start one column further right than
                            // negative ones.
                            s = szamlanyomtatasIgazit(s, if (t.teljesarmod >= 0) arkezd + 1 else arkezd)

                            // The unit price is rounded to two more decimals than the base
                            // currency uses.
                            s +=
                                szamlanyomtatasSzam(Math.Round(t.teljesarmod, alapkerek + 2, kerek)) + penznem

                            var s1: String =
                                szamlanyomtatasSzam(Math.Round(
                                    t.teljesarmod.times(t.termekdarab),
                                    alapkerek,
                                    kerek
                                )) + penznem
                            s = szamlanyomtatasIgazit(s, kar - s1.length)
                            parama.append((s + s1) + '\n')
                        } else {
                            s += szamlanyomtatasSzam(Math.Round(t.termekdarab, 3)) + ""
                            parama.append(s + '\n')
                        }

                        // Modifier lines are gathered separately, so the italic codes are added
                        // only when at least one modifier line prints.
                        if (t.modositok.size != 0) {
                            var parammod: StringBuilder = StringBuilder()
                            for (v2: modositokgridtype in t.modositok) {
                                if (v2.modosito_tipus == 1) {
                                    var modm_darab: Double = v2.modosito_darab.times(v2.modosito_mennyiseg)
                                    if (modm_darab > 0) {
                                        s =
                                            "+" + szamlanyomtatasSzam(modm_darab) + " " + t.kiszerelesnev + " " + v2.modosito_nev + " (" + szamlanyomtatasSzam(
                                                Math.Round(modm_darab.times(t.teljesarmod), alapkerek)
                                            ) + ")"
                                        for (ss: String in darabolas(s, kar - 3)) {
                                            parammod.append("   " + ss + '\n')
                                        }
                                    }
                                } else {
                                    if (v2.modosito_teljesar != 0.0) {
                                        s =
                                            v2.modosito_darab.toString() + "" + v2.modosito_nev + " (" + szamlanyomtatasSzam(
                                                v2.modosito_teljesar
                                            ) + ")"
                                        for (ss: String in darabolas(s, kar - 3)) {
                                            parammod.append("   " + ss + '\n')
                                        }
                                    }
                                }
                            }
                            if (parammod.isNotEmpty()) {
                                parama.append(dolt).append(parammod).append(sima)
                            }
                        }
                    }
                }

                // The discount is subtracted from the transaction total and printed as a negative
                // amount on its own line.
                if (kedvezmeny > 0) {
                    fizetendoosszeg_akt -= kedvezmeny
                    parama.append(
                        App.szava("Kedvezmény") + (if (v.kedvezmeny_nev != "") (" (" + v.kedvezmeny_nev + ")") else "")
                            .toString() + '\n'
                    )
                    var s1: String = "-" + szamlanyomtatasSzam(Math.Round(kedvezmeny, alapkerek)) + penznem
                    parama.append(
                        szamlanyomtatasIgazit(
                            szamlanyomtatasIgazit(
                                " ".repeat(max(0, menykezd)) + "",
                                arkezd
                            ) + s1,
                            kar - s1.length
                        ) + s1 + '\n'
                    )
                }

                // The service fee is rounded to base decimals before it is added and printed.
                if (szervizdij > 0) {
                    szervizdij = Math.Round(szervizdij, alapkerek)
                    fizetendoosszeg_akt += szervizdij
                    parama.append(b.ertek("szernev") + "\n")
                    var s1: String = szamlanyomtatasSzam(Math.Round(szervizdij, alapkerek)) + penznem
                    parama.append(
                        szamlanyomtatasIgazit(
                            szamlanyomtatasIgazit(
                                " ".repeat(max(0, menykezd)) + "",
                                arkezd + 1
                            ) + s1,
                            kar - s1.length
                        ) + s1 + '\n'
                    )
                }

                parama.append(vonal)

                var s1: String = szamlanyomtatasSzam(Math.Round(fizetendoosszeg_akt, alapkerek)) + penznem
                // The per-transaction total prints emphasized, followed by a blank line.
                parama.append(kiemelt + betu1 + szamlanyomtatasIgazit(App.szava("Összesen:"), kar - s1.length) + s1 + '\n' + '\n' + sima)
            }

            parama.append(vonal)

            // The VAT table prints only when afabontasnyom is "1". It uses the snapshot's afalist,
            // not live state.
            if (b.ertek("afabontasnyom") == "1") {
                s =
                    (" ".repeat(max(0, nettokezd))) + App.szava("Nettó")
                s = szamlanyomtatasIgazit(s, afakezd) + App.szava("")
                var bruttoszoveg: String = App.szava("Bruttó")
                s = szamlanyomtatasIgazit(s, kar - bruttoszoveg.length)
                parama.append(kiemelt + s + bruttoszoveg + sima + '\n' + vonal)

                var X2: Double = 0.0
                var Y2: Double = 0.0
                var Z2: Double = 0.0

                // X2, Y2 and Z2 collect net, gross and VAT for the closing sum row.
                for (a: afabonttype in n.afalist) {
                    X2 = X2 + a.netto
                    Y2 = Y2 + a.brutto
                    Z2 = Z2 + a.afa

                    s = a.afanev ?: ""
                    s =
                        szamlanyomtatasIgazit(
                            szamlanyomtatasIgazit(s, nettokezd) + szamlanyomtatasSzam(a.netto),
                            afakezd
                        ) + szamlanyomtatasSzam(a.afa)
                    s = szamlanyomtatasIgazit(s, kar - szamlanyomtatasSzam(a.brutto).length) + szamlanyomtatasSzam(a.brutto)

                    parama.append(s + '\n')
                }

                parama.append(kiemelt)

                s =
                    szamlanyomtatasIgazit(
                        szamlanyomtatasIgazit(App.szava("Összesen"), nettokezd) + szamlanyomtatasSzam(X2),
                        afakezd
                    ) + szamlanyomtatasSzam(Z2)
                s = szamlanyomtatasIgazit(s, kar - szamlanyomtatasSzam(Y2).length) + szamlanyomtatasSzam(Y2)

                parama.append(s + '\n' + sima)

                parama.append(vonal)
            }

            var forintkiemel: Int = szamlarendez("forintkiemeles")
            var eurokiemel: Int = szamlarendez("eurokiemeles")

            // Rounding lines print only when the snapshot carries a nonzero rounding. The subtotal
            // is the payable total minus the rounding.
            if (n.kerekites != 0.0) {
                parama.append(sima + betu1)

                s = szamlanyomtatasSzam(Math.Round(n.fizetendoosszeg_total - n.kerekites, alapkerek)) + penznem
                parama.append(szamlanyomtatasIgazit(App.szava("Összesen:"), kar - s.length) + s + '\n')

                s = szamlanyomtatasSzam(Math.Round(n.kerekites, alapkerek)) + penznem
                parama.append(szamlanyomtatasIgazit(App.szava("Kerekítés:"), kar - s.length) + s + '\n')
            }

            // forintkiemel 1 selects betu2 and makes szamlanyomtatasKiemeltsor pad for the wider
            // print.
            parama.append(kiemelt + (if (forintkiemel == 1) betu2 else betu1))

            szamlanyomtatasKiemeltsor(
                kar,
                parama,
                App.szava("Fizetendő:"),
                szamlanyomtatasSzam(Math.Round(n.fizetendoosszeg_total, alapkerek)) + penznem,
                forintkiemel
            )

            // The euro line uses App.euroar, not the id 3 button rate shown on screen. A null or
            // zero value skips it.
            var euroar: Double? = App.euroar
            if (euroar != null && euroar != 0.0) {
                parama.append(kiemelt + (if (eurokiemel == 1) betu2 else betu1))
                szamlanyomtatasKiemeltsor(
                    kar,
                    parama,
                    App.szava(""),
                    szamlanyomtatasSzam(Math.Round(n.fizetendoosszeg_total / euroar, 2)) + "",
                    eurokiemel
                )
            }

            parama.append(betu1)

            if (szamlainfo != "") {
                parama.append(
                    szamlanyomtatasRendez(
                        rendezes,
                        leftalign,
                        centeralign,
                        rightalign,
                        2
                    ) + htmlfeldolgoz(szamlainfo, kar) + '\n'
                )
            }

            if (lablec != "") {
                parama.append(
                    szamlanyomtatasRendez(
                        rendezes,
                        leftalign,
                        centeralign,
                        rightalign,
                        3
                    ) + htmlfeldolgoz(lablec, kar) + '\n'
                )
            }

            parama.append("\n" + vonal)

            // üres sorok
            for (i: Int in 0..<printer.vege_sor_szam) {
                parama.append('\n')
            }

            parama.append(vag)

            // The finished text is converted by stringtoprinterformat and sent through nyomtatas
            // with ablak as context.
            nyomtatas(
                ablak,
                stringtoprinterformat(parama.toString()),
                printer,
                1
            )
        } catch (E: Exception) {
            hiba(E.message + stacktrace(E))
        }
    }

    // joins character codes into one string
    private fun szamlanyomtatasKodok(vararg k:Int):String =k.joinToString("") { it.toChar().toString() }
    private fun szamlanyomtatasSzam(x:Double):String =Math.ToString(x)
    /**
     * Pads with spaces to hossz. Longer text is returned unchanged, so an overlong column pushes
     * the rest of the line right.
     */
    private fun szamlanyomtatasIgazit(s:String, hossz:Int):String =
        if(s.length>=hossz)s else s+" ".repeat(hossz-s.length)

    /**
     * Reads the named layout text from the settings and removes the two marker strings before
     * globals.szamlakepcsere fills it in. It passes the bill amount before cash rounding.
     */
    private fun szamlanyomtatasKepcsere(vip:vipfizetes,n:nyomtatasadat,DB2:SQLiteDatabase,mezo:String):String {
        val res = vip.b.ertek(mezo).replace("!:vipegy: !","").replace("!:vipjova:!","")
        return globals.szamlakepcsere(res,"",null,null,-1L,n.fizetendoosszeg,
            0.0,0,0.0,DB2)
    }


    // alignment code at position hely of the first entry: '2' center, '3' right, anything else left
    private fun szamlanyomtatasRendez(
        szamlarendez:List<String>,
        leftalign:String,
        centeralign:String,
        rightalign:String,
        hely:Int):String {
        val s = szamlarendez.firstOrNull()
        val r = if (s == null) ""
        else s
        // Index 0 is the header, 1 the second header, 2 the info text and 3 the footer. A first
        // line that is missing or too short falls back to left. For example, "2323" centers the
        // header and info and right-aligns the other two.
        if(r.length<=hely)return leftalign
        return when (r[hely]) {
            '2' -> centeralign
            '3' -> rightalign
            else -> leftalign
        }
    }

    // pads szoveg so that szoveg and ertek, printed (k+1) times wide, fill a line of kar characters
    private fun szamlanyomtatasKiemeltsor(kar:Int,parama:StringBuilder,szoveg:String,ertek:String,k:Int) {
        var s = szoveg
        // For example, with kar 48, k 1, "Fizetendő:" (10 characters) and an 8-character amount,
        // the count starts at 36 and gains six spaces. The 24 printed characters at double width
        // then fill 48.
        var i = s.length*(k+1)+(k+1)*ertek.length
        while (i < kar) {
            s += " "
            i += k+1
        }
        parama.append(s + ertek + "\n")
    }

    /**
     * Draws the whole payment screen. Mode buttons, the amount panel and the keypad sit on the
     * left; the bill with Nyugta and Fizet sits on the right, with Számla and Vissza below. Any
     * open invoice dialog and the wait overlay are drawn on top while fut is set.
     */
    @Composable
    fun felulet() {
        // reading valtozas makes the screen recompose when it changes
        val t = valtozas
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF484443))
                .nemvillanokatt()) {
            Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .padding(start = 5.dp, top = 10.dp)
                        .width(605.dp)
                        .clip(
                            RoundedCornerShape(5.dp)
                        )
                        .background(Color.Black)
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                            .height(45.dp)
                    ) {
                        Spacer(Modifier.weight(1f))
                        // Both mode buttons appear only when borravalogomblathato is set, and the
                        // current mode is highlighted.
                        if (borravalogomblathato) {
                            FeketeGomb(
                                App.szava("Visszajáró"),
                                !fut,
                                width = 150,
                                height = 45,
                                selected = visszajaroaktiv
                            ) {
                                borravalogomg_Click(true)
                            }
                            Spacer(Modifier.width(10.dp))
                            FeketeGomb(
                                App.szava("Borravaló"),
                                !fut,
                                width = 150,
                                height = 45,
                                selected = !visszajaroaktiv
                            ) {
                                borravalogomg_Click(false)
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 10.dp, top = 5.dp, bottom = 10.dp)
                            .height(552.5.dp)
                    ) {

                        osszegpanel()
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(start = 10.dp)
                                .clip(
                                    RoundedCornerShape(5.dp)
                                )
                                .background(Color.White)
                                .padding(10.dp)
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .background(Color(0xFFEDEFEF))
                                    .border(1.dp, Color.Black),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    fizetosszeg,
                                    color = Color.Black,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 25.sp
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            billentyuzet()
                        }
                    }
                }
                Column(
                    Modifier
                        .width(409.dp)
                        .fillMaxHeight()
                        .padding(start = 5.dp, top = 10.dp, bottom = 10.dp)
                ) {
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()

                            .clip(
                                RoundedCornerShape(5.dp)
                            )
                            .background(Color.Black)
                            .padding(10.dp)
                    ) {
                        // The flag row appears when at least two languages are available, and
                        // choosing a flag rebuilds the bill in that language.
                        if(nyelvek.zaszlok.size>=2)nyelvek.zaszlosor(Color.White) {
                            nyelv_Click(it)
                        }else {
                            Text(
                                App.szava("Számla"),
                                Modifier.fillMaxWidth(),
                                color = Color.White,
                                fontSize = 30.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .clip(
                                    RoundedCornerShape(5.dp)
                                )
                                .background(Color(0xFFFEF8E6))
                        ) {
                            szamlakep(Modifier
                                .weight(1f)
                                .fillMaxWidth())
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Nyugta is enabled whenever the bill has rows, even before any
                                // payment is entered.
                                FeketeGomb(
                                    App.szava("Nyugta"),
                                    !fut && szamlalista.isNotEmpty(),
                                    width = 130
                                ) {
                                    elonyugta_Click()
                                }
                                Spacer(Modifier.weight(1f))
                                // Same conditions that nagyfizet_Click checks, plus no settlement
                                // in progress.
                                FeketeGomb(
                                    App.szava("Fizet"), nagyfizetenabled && !fizeteslist.isEmpty() && !fut,
                                    width = 200, kiemelt = true
                                ) {
                                    nagyfizet_Click()
                                }
                            }
                        }
                    }
                    Row(Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.End) {
                        if (szamlalathato()) FeketeGomb(App.szava("Számla"), nagyfizetenabled && !fizeteslist.isEmpty() && !fut, width = 200, kiemelt = true) {
                            szamla_Click()
                        }
                        Spacer(Modifier.width(35.dp))
                        FeketeGomb(App.szava("Vissza"), !fut, width = 140) {
                            bezar()
                        }
                    }
                }
            }
            // The dialogs and the wait overlay are drawn after the screen, so they cover it.
            prioszamlaablak?.felulet()
            szamlazzablak?.felulet()
            keremvarjon(fut)
        }
    }

    /**
     * Left panel: five label and value lines, the scrollable list of payment rows, and the button
     * that deletes the selected row.
     */
    @Composable private fun osszegpanel() {
        Column(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .padding(10.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The VIP labels stay empty when there is no VIP value to show
            val sorok = listOf(
                Pair(if (vipegyenlegszoveg != "") App.szava("VIP egyenleg:") else "", vipegyenlegszoveg),
                Pair(if (viplimitszoveg != "") App.szava("VIP limit:") else "", viplimitszoveg),
                Pair(App.szava("Fizetendő:"), fizetendoszoveg),
                Pair(App.szava("Fennmaradó:"), fennmaradoszoveg),
                Pair(borravalocimke, borravaloszoveg)
            )
            for ((cimke, ertek) in sorok) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                ) {
                    Text(
                        cimke,
                        modifier = Modifier.weight(1.3f),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        ertek,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // A tap selects the row (or clears the selection); the selected row is highlighted.
                if (valtozas >= 0) fizeteslist.forEachIndexed { i, elem ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (i == kijeloltsor) Color(0xFFFEF8E6) else Color.White)
                            .nemvillanokatt { fizetesgrid_valaszt(i) }
                            .padding(vertical = 3.dp)
                    ) {
                        Text(elem.hosszunev, modifier = Modifier.weight(1.3f), color = Color(0xFF333399), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(osszegnev(elem), modifier = Modifier.weight(1f), color = Color(0xFF333399), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Delete is enabled only while a row is selected.
                FeketeGomb(
                    App.szava("Tétel törlése"), kijeloltsor != -1 && !fut,
                    width = 180
                )
                {
                    nagygomb_Click()
                }
            }
        }
    }



    /**
     * Rate-1 rows show the amount and short name. Other rows add a second line with the
     * base-currency value in parentheses.
     */
    fun osszegnev(fz: fizetestype): String {
        return if (fz.arfolyam == 1.0) globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev ?: "")
               else globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev ?: "") +
                     "\n(" + globals.szamformaz(Math.Round(fz.osszeg * fz.arfolyam, App.alappenzkerek)) +
                     App.alappenznem + ")"
    }




    // On-screen keypad: six rows of four keys, each key drawn by racsgomb
    @Composable
    private fun billentyuzet() {
        // Keys "p0" to "p10" are the 11 currency slots; the rest are digits, ",", "00" and
        // backspace.
        val sorok = listOf(
            listOf("p0", "p1", "p2", "p3"),
            listOf("1", "2", "3", "p4"),
            listOf("4", "5", "6", "p5"),
            listOf("7", "8", "9", "p6"),
            listOf(",", "0", "00", "<"),
            listOf("p10", "p9", "p8", "p7")
        )

        Column(Modifier.fillMaxSize()) {
            sorok.forEach { sor ->
                Row(Modifier.fillMaxWidth().aspectRatio(4f)) {
                    sor.forEach { g ->
                        Box(Modifier.weight(1f).fillMaxHeight().padding(5.dp)) {
                            racsgomb(g)
                        }
                    }
                }
            }
        }
    }



    // Draws one keypad button, choosing the button's label and action from the given key text.
    // Keys starting with "p" are currency buttons, indexed into penzgombok.
    @Composable
    private fun racsgomb(g: String) {
        if (g.startsWith("p")) {
            // The number after "p" indexes penzgombok directly, so key names must stay within
            // p0..p10.
            val number = Integer.parseInt(g.substring(1))
            val pm = penzgombok[number]
            // An empty slot shows blank and disabled, and an unsupported currency is shown but
            // disabled. The selected currency is highlighted.
            FeketeGomb(
                szoveg = pm?.rnev ?: "",
                enabled = pm != null && pm.tamogatott && !fut,
                width = 0,
                height = 1000,
                selected = aktivgomb == number && pm != null,
                fontsize = 24,
            ) { penzgomb0_Click(number) }
        } else {
            when (g) {
                "<"  -> FeketeGomb(szoveg = "", enabled = !fut, width = 0, height = 1000, vissza = true)
                { vissza_Click() }
                "00" -> FeketeGomb(szoveg = "00", enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { szam00_Click() }
                ","  -> FeketeGomb(szoveg = ",", enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { tizedes_Click() }
                else -> FeketeGomb(szoveg = g, enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { szam1_Click(g) }
            }
        }
    }


    /**
     * Paints the bill: the header row, the szamlalista rows by tipus, the VAT table from afalist,
     * then the payable lines from fizetendolist in their own size and weight.
     */
    @Composable
    private fun szamlakep(modifier: Modifier) {
        val penznem = App.alappenznem.trim()

        Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(10.dp),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                fejcella(nyelvek.sz("Mennyiség"),1f,TextAlign.Start)
                fejcella(nyelvek.sz("Tétel"),2f,TextAlign.Start)
                fejcella("${nyelvek.sz("Ár")} ($penznem)",1f,TextAlign.End)
            }
            elvalaszto()

            for ((index, sor) in szamlalista.withIndex()) {
                when (sor.tipus) {
                    2    -> {
                        // 2: félkövér címsor, az első kivételével térközzel előtte
                        if (index > 0) Spacer(Modifier.height(18.dp))
                        Text(text = sor.nev.trim(),fontSize = 14.sp,fontWeight = FontWeight.Bold,color = Color.Black,modifier = Modifier.fillMaxWidth())
                    }
                    3    -> {
                        // 3: vonal, alatta félkövér név és összeg
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.Black))
                        Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                            Text(text = sor.nev,fontSize = 16.sp,fontWeight = FontWeight.Bold,color = Color.Black,modifier = Modifier.weight(1f))
                            Text(text = sor.osszeg,fontSize = 16.sp,fontWeight = FontWeight.Bold,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                        }
                    }
                    else -> {
                        // 1: módosító sor kisebb, dőlt betűvel és behúzással
                        val modosito  = sor.tipus == 1
                        val betu      = if (modosito) 14.sp else 16.sp
                        val stilus    = if (modosito) androidx.compose.ui.text.font.FontStyle.Italic else androidx.compose.ui.text.font.FontStyle.Normal

                        Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                            Text(text = sor.darab,fontSize = betu,color = Color.Black,modifier = Modifier.weight(1f))
                            Text(text = sor.nev.trim(),fontSize = betu,fontStyle = stilus,color = Color.Black,modifier = Modifier.weight(2f).padding(start = if (modosito) 10.dp else 0.dp))
                            Text(text = sor.osszeg,fontSize = betu,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            elvalaszto()

            // ÁFA tábla fejléce
            Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                fejcella("",2f,TextAlign.Start)
                fejcella(nyelvek.sz("Nettó"),1f,TextAlign.End)
                fejcella(nyelvek.sz("Áfa"),1f,TextAlign.End)
                fejcella(nyelvek.sz("Bruttó"),1f,TextAlign.End)
            }
            for (afasor in afalist) {
                Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                    Text(text = afasor.afanev ?: "",fontSize = 16.sp,color = Color.Black,modifier = Modifier.weight(2f))
                    Text(text = globals.szamformaz(afasor.netto),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                    Text(text = globals.szamformaz(afasor.afa),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                    Text(text = globals.szamformaz(afasor.brutto),fontSize = 16.sp,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1f))
                }
            }

            elvalaszto()

            // Fizetendő sorok
            for (fz in fizetendolist) {
                Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
                    Text(text = fz.fizetendonev,fontSize = fz.betumeret.sp,fontWeight = if (fz.felkover) FontWeight.Bold else FontWeight.Normal,color = Color.Black,modifier = Modifier.weight(1f))
                    Text(text = fz.fizetendoosszeg,fontSize = fz.betumeret.sp,fontWeight = if (fz.felkover) FontWeight.Bold else FontWeight.Normal,color = Color.Black,textAlign = TextAlign.End,modifier = Modifier.weight(1.3f))
                }
            }
        }
    }

    /**
     * Bold header cell taking suly of the row width.
     */
    @Composable
    private fun RowScope.fejcella(szoveg: String, suly: Float, igazitas: TextAlign){
        Text(modifier = Modifier.weight(suly),
            text = szoveg, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black,
            textAlign = igazitas
        )
    }

    /**
     * Thin black rule between the bill sections.
     */
    @Composable
    private fun elvalaszto() {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).height(1.dp).background(Color.Black))
    }
    /**
     * Snapshot of the VAT rows and totals, taken on the UI thread before printing on another
     * thread. kerekites is the cash-rounding amount.
     */
    private class nyomtatasadat(
        val afalist: List<afabonttype>,
        val fizetendoosszeg: Double,
        val fizetendoosszeg_total: Double,
        val kerekites: Double
    )

    /**
     * Result of rendezes. sikeres is set after every transaction has finished, and valtozas once
     * anything was posted or paid by card. uzenet is a message to show, empty when there is none.
     */
    private class rendezesvalasz {
        var sikeres: Boolean = false
        var valtozas: Boolean = false
        var uzenet: String = ""
    }


    /**
     * One downloaded transaction as built by feldolgoz. rendezes adds the cash rounding to
     * szamla_vegosszeg while settling.
     */
    class viptransdatavisszatype {

        var kedvezmeny_nev: String = ""

        var tranzakcioid: Long = 0
        var asztalrendelesid: Long = 0
        var szervizdij : Double = 0.0
        var szamla_vegosszeg : Double = 0.0
        var datum : String = ""

        val termekek = ArrayList<termekgridtyp_alap>()
        val afabontas = ArrayList<afabonttype>()
        var etterem_id: Long = 0L
    }

}
