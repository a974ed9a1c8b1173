/*
 * Runs a modal home-delivery customer form in Jetpack Compose. It searches customers and their
 * addresses in the local hazhoz_ugyfel and hazhoz_cimek tables, lets the user pick a row or edit
 * the fields, and on Ok saves the customer and address and passes the address id and courier fee
 * to a callback. megnyit clears the fields, loads the first page synchronously and shows the
 * panel, and felulet draws it while lathato is true. Edits go through the *_valt methods, which
 * bump keresesgen so felulet reloads page 1 after a 500 ms pause, and which fill autolista for the
 * city and street suggestions. ok_Click and megsem_Click both end in bezar, which fires the
 * callback once.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.database.sqlite.transaction
import hu.ixsavan.ixsavan.tableload.Math
import kotlinx.coroutines.delay

/**
 * Keeps all panel state in Compose snapshot state, so felulet recomposes whenever a method changes
 * it. The Activity is used for message dialogs and for the display density in ajanlo.
 */
class hazhozugyfel(private val ablak: Activity) {

    // Callback, amelyet a Megerősítésnél hívunk meg.
    private var kesz: ((Long?, Double?) -> Unit)? = null

    /**
     * 1 once the user has typed a postcode, otherwise 0. While it is 1, irszamcheck and
     * irszamcheckutca leave huirsz alone. mezoktorlese and cimmezoktorlese reset it to 0.
     */
    private var irszkezi = 0
    /**
     * 1 once the user has typed a courier fee. While it is 1, futardijcheck does not overwrite
     * hufutardij. Only mezoktorlese resets it, and hufutardij_valt sets it back to 0 when the
     * field is emptied.
     */
    private var futardijkezi = 0

    // Az aktuális panel láthatósága.
    var lathato by mutableStateOf(false)
        /**
         * Only code in this class can change it: megnyit shows the panel, elrejt and bezar hide
         * it, and felulet composes nothing while it is false.
         */
        private set

    // Az aktuális telefonszám, amit ha van, akkor előre be lehet írni az ügyfélkeresőben.
    var akttelefonszam = ""

    // Az aktuális házhozszállítási cím azonosítója; ha meg van adva, a következő keresés csak erre a címre szűr.
    var akthazhozcimid: Long? = null
    // A keresési listában kijelölt sor indexe.
    var cimkijelolt by mutableStateOf(-1)

    // Az ablakban megjelenő keresési mezők listája.
    var hunev by mutableStateOf("")
    /**
     * Prefilled from megnyit's telefonszam. Like hunev, it is both an editable value and a search
     * filter.
     */
    var hutel by mutableStateOf("")
    var huvaros by mutableStateOf("")
    /**
     * Postcode text. irszamcheck, irszamcheckutca and huirsz_enter-related paths fill it
     * automatically when exactly one postcode fits, unless irszkezi is 1.
     */
    var huirsz by mutableStateOf("")
    var huutca by mutableStateOf("")
    var huhazsz by mutableStateOf("")
    var huemelet by mutableStateOf("")
    var huajto by mutableStateOf("")
    var hukapucsengo by mutableStateOf("")
    /**
     * Courier fee as typed text. ok_Click turns a comma into a dot before parsing, so "1500,5"
     * becomes 1500.5 and unparseable text becomes null.
     */
    var hufutardij by mutableStateOf("")
    /**
     * The billing address and the two remarks are customer-level fields. cimlist_valt loads them
     * and ok_Click saves them, but they never filter the search.
     */
    var huszamlacim by mutableStateOf("")
    var humegjegyszamla by mutableStateOf("")
    var humegjegyblokk by mutableStateOf("")

    // Az aktuálisan kiválasztott város azonosítója.
    private var aktvarosid = -1L

    // A lista, amiben az adatokat megjelenítjük.
    val cimlist: SnapshotStateList<cimtype> = mutableStateListOf()


    /**
     * 1-based number of the last page loaded into cimlist. cimlist_vege asks for aktoldal + 1.
     */
    private var aktoldal = 1
    /**
     * Set when a page returns fewer than 50 rows, which stops further paging. Only a page-1 load
     * clears it again.
     */
    private var vege = false

    /**
     * Search generation counter. felulet's LaunchedEffect is keyed on it, so every bump cancels a
     * pending reload and starts a new 500 ms wait, which debounces keystrokes. 0 means no search
     * has been requested yet, and the effect skips it.
     */
    var keresesgen by mutableStateOf(0)
        private set

    /**
     * Suggestion entries as (id, display name) pairs. The id is a varosid while automezo is 1 and
     * an utcaid while it is 2.
     */
    val autolista = mutableStateListOf<Pair<Long, String>>()

    /**
     * Selects the field the suggestion popup belongs to: 0 means no popup, 1 the city field, 2 the
     * street field. felulet calls ajanlo only under the matching field.
     */
    var automezo by mutableStateOf(0)

    // A syncfel oszlop frissítéséhez használt SQL kifejezés.
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"


    /**
     * The order of steps matters. Fields are cleared before hutel gets the phone number, and
     * cimlistafeltolt runs synchronously so the single-result check below sees the loaded list.
     */
    fun megnyit(cimid:Long?, telefonszam: String, kesz: (Long?, Double?) -> Unit) {
        try {
            this.akthazhozcimid = cimid
            this.akttelefonszam = telefonszam
            // Any earlier callback is replaced without being called.
            this.kesz = kesz
            mezoktorlese()
            hutel = telefonszam
            cimkijelolt = -1
            // Loads page 1 filtered by the phone number and, if cimid was given, by that address
            // id. That restriction is used up here, because cimlistafeltolt clears akthazhozcimid.
            cimlistafeltolt(1)
            if (cimlist.size == 1) {
                // Ha csak 1 cím van a listában, azonnal kiválasztjuk.
                cimlist_valt(0)
            }
            // The panel becomes visible only after the list and any single-row selection are
            // loaded.
            lathato = true
        } catch (ex: Exception) {
            // A failure is passed to globals.hiba with its stack trace. If it happens before the
            // line above, lathato stays false.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Resets every input field, both manual flags, the chosen city id and the popup. cimkijelolt
     * and cimlist are not touched. Used when opening the panel and after deleting an address.
     */
    private fun mezoktorlese() {
        hunev = ""
        hutel = ""
        huvaros = ""
        huirsz = ""
        huutca = ""
        huhazsz = ""
        huemelet = ""
        huajto = ""
        hukapucsengo = ""
        humegjegyszamla = ""
        humegjegyblokk = ""
        huszamlacim = ""
        hufutardij = ""
        irszkezi = 0
        futardijkezi = 0
        aktvarosid = -1
        automezo = 0
    }

    /**
     * Hides the panel and drops the callback without calling it, so no later bezar can fire it.
     */
    fun elrejt() {
        lathato = false
        automezo = 0
        kesz = null
    }

    // Elrejti a panelt, és egyszer hívja meg a kész callbacket a kiválasztott címmel és futárdíjjal.
    private fun bezar(cimid:Long?, futardij: Double?) {
        lathato = false
        automezo = 0
        // The callback is read and cleared before it is invoked, so it runs at most once per
        // megnyit. If the callback calls megnyit again, the new callback it installs survives.
        val k = kesz
        kesz = null
        k?.invoke(cimid, futardij)
    }

    // Új keresést indít a keresesgen növelésével.
    fun ujrakeres() {
        keresesgen++
    }

    /**
     * Builds a contains-pattern: the text goes through globals.ekezetcsere, is lower-cased and
     * trimmed, then wrapped in %. For example, if ekezetcsere leaves "Kossuth " unchanged, the
     * pattern is "%kossuth%".
     */
    private fun like(s: String) : String {
        return "%" + globals.ekezetcsere(s).lowercase().trim() + "%"
    }

    /**
     * Loads one 50-row page of customer and address rows that match every non-empty search field.
     * Page 1 replaces cimlist; later pages append, so the indices of existing rows and cimkijelolt
     * stay valid.
     */
    fun cimlistafeltolt(oldal: Int) {
        try {

            // Ha az új keresésnél már ki volt jelölve egy sor, akkor ugyanez legyen kijelölve az új listában is.
            val elozo = cimlist.getOrNull(cimkijelolt)?.cimekid

            // A page-1 load starts a fresh result set, so paging is allowed again.
            if (oldal == 1) {
                cimlist.clear()
                vege = false
            }
            aktoldal = oldal

            // The LEFT JOIN keeps customers with no address row. Their cimekid becomes -100 and
            // their address columns become empty strings. The displayed phone is telefonszam2
            // followed by telefonszam.
            val sql = StringBuilder(
                "SELECT ugyfelid, IFNULL(cimekid, -100) as cimekid, IFNULL(iranyitoszam, '') as iranyitoszam, IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(varos, '') as varos, IFNULL(utca, '') as utca, IFNULL(hazszam, '') as hazszam, IFNULL(emelet, '') as emelet, IFNULL(ajto, '') as ajto, IFNULL(kapucsengo, '') as kapucsengo FROM hazhoz_ugyfel LEFT JOIN hazhoz_cimek ON ugyfel_id = ugyfelid WHERE invalid IS NULL AND cinvalid IS NULL "
            )
            // Holds the bound values in the same order as the ? placeholders. Each filter appends
            // its SQL and its value together to keep the two aligned.
            val p = mutableListOf<Any>()

            // The name, city and street filters match the leiras, varosleiras and utcaleiras
            // columns. ok_Click fills those columns with globals.ekezetcsere of the typed text, so
            // both sides of the LIKE have gone through the same accent replacement.
            if (hunev.trim() != "") {
                sql.append(" AND lower(leiras) LIKE ? ")
                p.add(like(hunev))
            }

            if (huvaros.trim() != "") {
                sql.append(" AND lower(varosleiras) LIKE ? ")
                p.add(like(huvaros))
            }

            if (huutca.trim() != "") {
                sql.append(" AND lower(utcaleiras) LIKE ? ")
                p.add(like(huutca))
            }

            // The phone filter searches the same concatenation of telefonszam2 and telefonszam
            // that is displayed, so a fragment that spans both parts can still match.
            if (hutel.trim() != "") {
                sql.append(" AND lower(IFNULL(telefonszam2, '') || IFNULL(telefonszam, '')) LIKE ? ")
                p.add(like(hutel))
            }

            // The postcode is matched against iranyitoszam directly, as a substring.
            if (huirsz.trim() != "") {
                sql.append(" AND lower(iranyitoszam) LIKE ? ")
                p.add(like(huirsz))
            }

            // An address id from megnyit narrows the result to that single address, on top of the
            // text filters.
            akthazhozcimid?.let {
                sql.append(" AND cimekid = ? ")
                p.add(it)
            }
            // Cleared right after use, so only the first load after megnyit is restricted. Later
            // searches and pages see all addresses.
            akthazhozcimid = null

            // SQLite's LIMIT offset, count form: page 1 gives LIMIT 0, 50 and page 3 gives LIMIT
            // 100, 50. The offset is built from an Int, not from user text.
            sql.append(" ORDER BY leiras LIMIT " + ((oldal - 1) * 50) + ", 50")

            var db = 0
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql.toString(), *p.toTypedArray()).use {
                while (it.moveToNext()) {
                    db++
                    var huiranyitoszam = adatbazis.mezo(it, "iranyitoszam")
                    // Builds "utca hazszam emelet", adds a slash only when both floor and door are
                    // set, then appends the door. For example, "Fő utca", "3", "2", "5" gives "Fő
                    // utca 3 2/5", and an empty floor gives "Fő utca 3 5".
                    var hucim = adatbazis.mezo(it, "utca") + " " + adatbazis.mezo(it, "hazszam") + " " + adatbazis.mezo(it, "emelet")
                    if(adatbazis.mezo(it, "emelet") != "" && adatbazis.mezo(it, "ajto") != "") hucim += "/"
                    hucim += adatbazis.mezo(it, "ajto")
                    // The gate bell, when present, is appended after the App.szava label.
                    if(adatbazis.mezo(it, "kapucsengo") != "") hucim += " " + App.szava("Kapucsengő:") + adatbazis.mezo(it, "kapucsengo")
                    // cimekid is read as text and parsed through a double, so "12" and "12.0" both
                    // become 12. Unparseable text falls back to the -100 no-address marker.
                    cimlist.add(
                        cimtype(
                            globals.ertekl(it, "ugyfelid"),
                            adatbazis.mezo(it, "cimekid").toDoubleOrNull()?.toLong() ?: -100L,
                            App.ekezetconvert(adatbazis.mezo(it, "nev")),
                            App.ekezetconvert(adatbazis.mezo(it, "telefonszam")),
                            App.ekezetconvert(if(huiranyitoszam != "") huiranyitoszam + ", " + adatbazis.mezo(it, "varos") else adatbazis.mezo(it, "varos")),
                            App.ekezetconvert(hucim)
                        )
                    )
                }
            }

            // A short page means there are no more rows. A page of exactly 50 leaves vege false,
            // so one more, possibly empty, page may be requested.
            if (db < 50) {
                vege = true
            }

            if (oldal == 1) {
                // Csak az első oldal betöltésekor állítjuk a kijelölést: ha ugyanez a cím megvan az új listában, az legyen kijelölt.
                cimkijelolt = -1
                // elozo is the cimekid that was selected before the reload. The first row with the
                // same id gets the selection. For a no-address row (-100), this is the first -100
                // row in the new list.
                if (elozo != null) {
                    for (i in cimlist.indices) {
                        if (cimlist[i].cimekid == elozo) {
                            cimkijelolt = i
                            break
                        }
                    }
                }
            }

        }  catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    
    /**
     * Called from felulet when the last row becomes visible. Once vege is set it does nothing;
     * otherwise it appends the next page.
     */
    fun cimlist_vege() {
        if (vege) return
        cimlistafeltolt(aktoldal + 1)
    }
    /**
     * Selects a row and copies its customer data, then its address if it has one, into the input
     * fields. An out-of-range index still sets cimkijelolt but loads nothing.
     */
    fun cimlist_valt(index: Int) {
        try {
            cimkijelolt = index
            val sor = cimlist.getOrNull(index) ?: return

            // One connection is used for both lookups.
            val db2 = adatbazis.kapcsolat()
            adatbazis.ExecuteReader(
                db2,
                "SELECT IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(megjegyzesszamla, '') as megjegyzesszamla, IFNULL(megjegyzesblokk, '') as megjegyzesblokk, IFNULL(szamlacim, '') as szamlacim FROM hazhoz_ugyfel WHERE ugyfelid = ?",
                sor.ugyfelid
            ).use { c ->
                if (c.moveToFirst()) {
                    // These assignments bypass hunev_valt and hutel_valt, so selecting a row does
                    // not start a new search or replace the list.
                    hunev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    hutel = App.ekezetconvert(adatbazis.mezo(c, "telefonszam"))
                    humegjegyszamla = App.ekezetconvert(adatbazis.mezo(c, "megjegyzesszamla"))
                    humegjegyblokk = App.ekezetconvert(adatbazis.mezo(c, "megjegyzesblokk"))
                    huszamlacim = App.ekezetconvert(adatbazis.mezo(c, "szamlacim"))
                }
            }

            // -100-as cimekid esetén a címmezőket töröljük
            if (sor.cimekid == -100L) {
                // A customer with no address clears the address fields without a search. This also
                // resets irszkezi, aktvarosid and automezo.
                cimmezoktorlese(false)
            } else {
                adatbazis.ExecuteReader(
                    db2,
                    "SELECT IFNULL(varos, '') as varos, IFNULL(iranyitoszam, '') as iranyitoszam, IFNULL(utca, '') as utca, IFNULL(hazszam, '') as hazszam, IFNULL(emelet, '') as emelet, IFNULL(ajto, '') as ajto, IFNULL(kapucsengo, '') as kapucsengo FROM hazhoz_cimek WHERE cimekid = ?",
                    sor.cimekid
                ).use { c ->
                    if (c.moveToFirst()) {
                        huvaros = App.ekezetconvert(adatbazis.mezo(c, "varos"))
                        huirsz = App.ekezetconvert(adatbazis.mezo(c, "iranyitoszam"))
                        huutca = App.ekezetconvert(adatbazis.mezo(c, "utca"))
                        huhazsz = App.ekezetconvert(adatbazis.mezo(c, "hazszam"))
                        huemelet = App.ekezetconvert(adatbazis.mezo(c, "emelet"))
                        huajto = App.ekezetconvert(adatbazis.mezo(c, "ajto"))
                        hukapucsengo = App.ekezetconvert(adatbazis.mezo(c, "kapucsengo"))
                    }
                }
            }

            // Closes any suggestion popup, then looks up the courier fee for the loaded postcode
            // unless the fee was typed by hand.
            automezo = 0
            futardijcheck()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Fills hufutardij from hazhoz_futardij for an exact match on the trimmed postcode. It is
     * skipped when the fee was typed by hand or the postcode is empty.
     */
    private fun futardijcheck() {
        try {
            if (futardijkezi != 0) return
            if (huirsz.trim() != "") {
                val d = adatbazis.ExecuteScalar(
                    adatbazis.kapcsolat(),
                    "SELECT IFNULL(futardij, 0) FROM hazhoz_futardij WHERE iranyitoszam = ?",
                    huirsz.trim()
                )
                // A null or non-numeric result empties the fee. A row with a NULL fee yields 0
                // through IFNULL. Numbers are formatted by Math.ToString.
                hufutardij =
                    (d?.toDoubleOrNull()?.let { Math.ToString(it) }) ?: ""
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


    // a mezők értékadásai

    fun hunev_valt(s: String) {
        // Stores the typed name and requests a debounced search.
        hunev = s

        ujrakeres()
    }

    fun hutel_valt(s: String) {
        hutel = s
        ujrakeres()
    }

    /**
     * A non-empty typed fee marks it as manual, so lookups stop overwriting it. Emptying the field
     * re-enables lookups, but the next one runs only on a postcode change or a row selection.
     */
    fun hufutardij_valt(s: String) {
        hufutardij = s
        futardijkezi = if (s != "") 1 else 0
    }

    /**
     * A typed postcode is protected from automatic filling. The fee lookup runs at once with the
     * new value, because huirsz is assigned first.
     */
    fun huirsz_valt(s: String) {
        huirsz = s
        irszkezi = if (s != "") 1 else 0
        futardijcheck()
        ujrakeres()
    }
    /**
     * On Enter in the postcode field, fills in the city when exactly one city has streets linked
     * to that postcode. It does nothing if a city is already entered.
     */
    fun huirsz_enter() {
        try {
            if (huvaros.trim() != "") return

            if (huirsz.trim() != "") {
                var varosok = ArrayList<Pair<Long, String>>()
                adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT DISTINCT hazhoz_varos.varosnev as varosnev, hazhoz_varos.varosid as varosid FROM hazhoz_utca JOIN hazhoz_utca_iranyitoszam ON utcaid = utca_id JOIN hazhoz_varos ON hazhoz_varos.varosid = hazhoz_utca.varosid WHERE iranyitoszam = ?",
                    huirsz.trim()
                ).use { c ->
                    while (c.moveToNext())
                        varosok.add(
                            Pair(
                                globals.ertekl(c, "varosid"),
                                App.ekezetconvert(adatbazis.mezo(c, "varosnev"))
                            )
                        )
                }

                // With two or more candidate cities the field is left for the user. The city is
                // set directly, so no suggestion popup opens.
                if (varosok.count() == 1) {
                    // Keeping the city id lets street suggestions and the street-based postcode
                    // check limit themselves to this city.
                    aktvarosid = varosok[0].first
                    huvaros = varosok[0].second
                    ujrakeres()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Any typed change drops the chosen city id, since the text may no longer name that city. Only
     * a picked suggestion or huirsz_enter sets the id again.
     */
    fun huvaros_valt(s: String) {
        huvaros = s
        aktvarosid = -1
        ujrakeres()

        try {
            // Emptied first, so the popup never shows entries from the previous text.
            autolista.clear()
            val k = globals.ekezetcsere(s).lowercase().trim()
            if (k == "") {
                automezo = 0
                return
            }

            val db2 = adatbazis.kapcsolat()
            // First pass: prefix matches, with cities having the highest rendeles_darab first
            // (NULL counts as 0), up to 11 rows.
            adatbazis.ExecuteReader(
                db2,
                "SELECT varosid, varosnev FROM hazhoz_varos WHERE lower(varosleiras) LIKE ? ORDER BY IFNULL(rendeles_darab, 0) DESC, varosleiras LIMIT 11",
                k + "%"
            ).use { c ->
                while (c.moveToNext())
                    autolista.add(
                        Pair(
                            globals.ertekl(c, "varosid"),
                            App.ekezetconvert(adatbazis.mezo(c, "varosnev"))
                        )
                    )
            }

            // Second pass: fills up to 11 with substring matches that are not prefix matches, so
            // no row appears twice. For example, 7 prefix hits leave room for LIMIT 4.
            if (autolista.count() < 11) {
                adatbazis.ExecuteReader(
                    db2,
                    "SELECT varosid, varosnev FROM hazhoz_varos WHERE lower(varosleiras) LIKE ? AND lower(varosleiras) NOT LIKE ? ORDER BY varosleiras LIMIT " + (11 - autolista.count()),
                    "%" + k + "%", k + "%"
                ).use { c ->
                    while (c.moveToNext())
                        autolista.add(
                            Pair(
                                globals.ertekl(c, "varosid"),
                                App.ekezetconvert(adatbazis.mezo(c, "varosnev"))
                            )
                        )
                }
            }
            // The popup opens under the city field only if at least one city was found.
            automezo = if (autolista.isEmpty()) 0 else 1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * Street suggestions, each limited to 11 substring matches. Streets linked to the current
     * postcode come first; only if there are none and a city id is known, the city's streets are
     * used.
     */
    fun huutca_valt(s: String) {
        huutca = s
        ujrakeres()

        try {
            autolista.clear()
            val k = globals.ekezetcsere(s).lowercase().trim()
            if (k == "") {
                automezo = 0
                return
            }

            val db2 = adatbazis.kapcsolat()
            // DISTINCT merges a street that is linked to the same postcode in several rows of
            // hazhoz_utca_iranyitoszam.
            if (huirsz.trim() != "") {
                adatbazis.ExecuteReader(
                    db2,
                    "SELECT DISTINCT utcaid, utcanev FROM hazhoz_utca JOIN hazhoz_utca_iranyitoszam ON utcaid = utca_id WHERE iranyitoszam = ? AND lower(utcaleiras) LIKE ? ORDER BY utcaleiras LIMIT 11",
                    huirsz.trim(), "%" + k + "%"
                ).use { c ->
                    while (c.moveToNext())
                        autolista.add(
                            Pair(
                                globals.ertekl(c, "utcaid"),
                                App.ekezetconvert(adatbazis.mezo(c, "utcanev"))
                            )
                        )
                }
            }

            // The city-based list is used only as a fallback when the postcode gave no result or
            // was empty.
            if (autolista.isEmpty() && aktvarosid != -1L) {
                adatbazis.ExecuteReader(
                    db2,
                    "SELECT utcaid, utcanev FROM hazhoz_utca WHERE varosid = ? AND lower(utcaleiras) LIKE ? ORDER BY utcaleiras LIMIT 11",
                    aktvarosid, "%" + k + "%"
                ).use { c ->
                    while (c.moveToNext())
                        autolista.add(
                            Pair(
                                globals.ertekl(c, "utcaid"),
                                App.ekezetconvert(adatbazis.mezo(c, "utcanev"))
                            )
                        )
                }
            }

            // The popup opens under the street field only if at least one street was found.
            automezo = if (autolista.isEmpty()) 0 else 2
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    /**
     * A new house number can narrow the street's postcode ranges, so the postcode is checked
     * again. No search starts, because the house number is not a search filter.
     */
    fun huhazsz_valt(s: String) {
        huhazsz = s

        irszamcheckutca()
    }
    /**
     * Applies a clicked suggestion to the field named by automezo. automezo is set to 0 before the
     * postcode checks, which removes the popup from composition.
     */
    fun auto_valaszt(e: Pair<Long, String>) {
        try {
            if (automezo == 1) {
                huvaros = e.second
                aktvarosid = e.first
                automezo = 0

                // Choosing a city may fill in the postcode when the city has only one.
                irszamcheck(e.first)
            } else if (automezo == 2) {
                huutca = e.second
                automezo = 0

                // Choosing a street may fill in the postcode from the street name, city and house
                // number.
                irszamcheckutca()
            }

            // The search runs after either kind of pick, and also when automezo was already 0.
            ujrakeres()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Sets the postcode when all street-postcode links of the city share one postcode, then looks
     * up the fee. A city with no links, or a postcode typed by the user, leaves it unchanged.
     */
    private fun irszamcheck(varosid: Long) {
        if (irszkezi == 1) return

        // ha csak egy irsz tartozik a varoshoz, azt beírjuk
        val irszok = ArrayList<String>()
        adatbazis.ExecuteReader(
            adatbazis.kapcsolat(),
            "SELECT DISTINCT iranyitoszam FROM hazhoz_utca JOIN hazhoz_utca_iranyitoszam ON utcaid = utca_id WHERE varosid = ?",
            varosid
        ).use { c ->
            while (c.moveToNext())
                irszok.add(adatbazis.mezo(c, "iranyitoszam"))
        }
        if (irszok.count() == 1) {
            huirsz = irszok[0]
            futardijcheck()
        }
    }

    private fun irszamcheckutca() {
        try {
            if ((irszkezi == 1) || (huutca.trim() == "")) return

            // Takes the leading digits of the house number: "12/B" gives 12, while "B12" or an
            // empty field gives null, which means no range filter.
            val hsz = Regex("^\\d+").find(huhazsz.trim())?.value?.toIntOrNull()

            // The street is compared for equality, not LIKE, with utcaleiras, after the same
            // accent replacement, lower-casing and trimming used when storing it.
            var sql = "SELECT DISTINCT iranyitoszam FROM hazhoz_utca JOIN hazhoz_utca_iranyitoszam ON utcaid = utca_id WHERE lower(utcaleiras) = ? "

            val p = mutableListOf<Any>()

            p.add(globals.ekezetcsere(huutca).lowercase().trim())

            if (aktvarosid != -1L) {
                sql += " AND varosid = ? "
                p.add(aktvarosid)
            }

            if (hsz != null) {
                // A missing kezd or veg leaves that side of the range open. For example, house 12
                // matches kezd 1 and veg 29, and also kezd 10 with veg NULL, but not kezd 14.
                sql += " AND (kezd <= ? OR kezd IS NULL) AND (veg >= ? OR veg IS NULL) "
                // The same number is bound twice, once for each placeholder.
                p.add(hsz)
                p.add(hsz)
            }

            val irszok = mutableListOf<String>()

            val DB = adatbazis.kapcsolat()
            adatbazis.ExecuteReader(DB, sql, *p.toTypedArray()).use { c ->
                while (c.moveToNext()) irszok.add(adatbazis.mezo(c, "iranyitoszam"))
            }

            // With several postcodes, for example when no city or house number narrows the street,
            // huirsz is left unchanged.
            if (irszok.size == 1) {
                huirsz = irszok[0]
                futardijcheck()
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Closes the panel and calls the callback with (null, null).
     */
    fun megsem_Click() {
        bezar(null, null)
    }

    /**
     * Clears the address fields and the state derived from them. The courier fee and its manual
     * flag are kept. Passing keres = false lets callers that search or load a row themselves avoid
     * a second reload.
     */
    fun cimmezoktorlese(keres: Boolean = true) {
        huvaros = ""
        huutca = ""
        huhazsz = ""
        huirsz = ""
        huajto = ""
        huemelet = ""
        hukapucsengo = ""

        irszkezi = 0

        aktvarosid = -1L

        automezo = 0

        if (keres) ujrakeres()
    }

    /**
     * Clears the customer and address fields and the selection, then searches once. huszamlacim
     * and hufutardij keep their values.
     */
    fun mezoktorlese_Click() {
        cimmezoktorlese(false)

        hunev = ""
        hutel = ""
        humegjegyszamla = ""
        humegjegyblokk = ""

        // With no selection, ok_Click looks up or creates the customer by name and phone instead
        // of reusing a row's customer.
        cimkijelolt = -1

        ujrakeres()
    }

    /**
     * Marks the selected address as invalid (cinvalid = 1). If the customer has no valid address
     * left, the customer is marked invalid too (invalid = 1). The search query excludes both
     * flags.
     */
    fun cimtorles_Click() {
        try {
            var sor = cimlist.getOrNull(cimkijelolt) ?: return
            
            val DB = adatbazis.kapcsolat()
            // Both updates run in one transaction, so the count below already sees the address
            // just marked invalid.
            DB.transaction {
                // syncfelcase rewrites syncfel: 1 becomes 2 and 3 becomes 4, while 2, 4 and NULL
                // stay. Any other value becomes NULL, because the CASE has no ELSE. A -100 row has
                // no address, so only the customer check runs.
                if (sor.cimekid != -100L) adatbazis.ExecuteNonQuery(DB, "UPDATE hazhoz_cimek SET $syncfelcase, cinvalid = 1 WHERE cimekid = ?", sor.cimekid)

                // The count comes back as text and is parsed as a double. A null or non-numeric
                // result counts as 0.
                var maradt = (adatbazis.ExecuteScalar(DB, "SELECT COUNT(*) FROM hazhoz_cimek WHERE ugyfel_id = ? AND cinvalid IS NULL", sor.ugyfelid))?.toDoubleOrNull() ?: 0.0

                if (maradt == 0.0) adatbazis.ExecuteNonQuery(DB, "UPDATE hazhoz_ugyfel SET $syncfelcase, invalid = 1 WHERE ugyfelid = ?", sor.ugyfelid)
            }

            // The row is removed from the list locally instead of reloading, so later rows move up
            // one index. The selection and all fields are then reset.
            cimlist.removeAt(cimkijelolt)

            cimkijelolt = -1

            mezoktorlese()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Validates the form, finds or creates the customer and the address in one transaction, starts
     * a sync, and closes with the address id and the fee.
     */
    fun ok_Click() {
        try {
            // Checks run in this order and stop at the first failure, which shows a message
            // through App.uzenet and saves nothing.
            if (App.aktmunkanap == -1L) {
                App.uzenet(ablak, App.szava("Nincs nyitott munkanap!"), null)
                return
            }

            if (hunev.trim() == "") {
                App.uzenet(ablak, App.szava("Nincs ügyfélnév megadva!"), null)
                return
            }

            if (hutel.trim() == "") {
                App.uzenet(ablak, App.szava("Nincs telefonszám megadva!"), null)
                return
            }

            // City and street are both required. House number, postcode and the other fields may
            // be empty.
            if ((huvaros.trim() == "") || (huutca.trim() == "")) {
                App.uzenet(ablak, App.szava("Nincs cím megadva!"), null)
                return
            }

            var cimid : Long?

            var ujcimid: Long? = null

            val DB = adatbazis.kapcsolat()

            var ugyfelid = -1L

            // A selected row supplies the customer id even if the name or phone was edited, so
            // those edits update that customer. Without a selection, an existing valid customer
            // with exactly this name and phone is reused.
            var sor = cimlist.getOrNull(cimkijelolt)

            if (sor != null) {
                ugyfelid = sor.ugyfelid
                cimid = sor.cimekid
            }
            else {
                // Van-e már ilyen névvel és telefonszámmal ügyfél?
                adatbazis.ExecuteReader(DB, "SELECT ugyfelid FROM hazhoz_ugyfel WHERE nev = ? AND telefonszam = ? AND invalid IS NULL", ekezetVissza(hunev), ekezetVissza(hutel)).use { c ->
                    if (c.moveToFirst()) {
                        // If several customers match, the first row returned is used.
                        ugyfelid = globals.ertekl(c, "ugyfelid")
                    }
                }
            }

            DB.transaction {
                // A new customer id is the current maximum plus one, read inside the transaction.
                // leiras stores the accent-replaced name that cimlistafeltolt searches.
                if (ugyfelid == -1L) {
                    // Nincs ilyen névvel és telefonszámmal ügyfél, újat veszünk fel
                    ugyfelid = globals.maxid("hazhoz_ugyfel", DB) + 1

                    adatbazis.ExecuteNonQuery(DB, "INSERT INTO hazhoz_ugyfel (ugyfelid, nev, leiras, telefonszam, megjegyzesszamla, megjegyzesblokk, szamlacim) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        ugyfelid,
                        ekezetVissza(hunev),
                        globals.ekezetcsere(hunev.trim()),
                        ekezetVissza(hutel),
                        ekezetVissza(humegjegyszamla),
                        ekezetVissza(humegjegyblokk),
                        ekezetVissza(huszamlacim)
                    )
                }
                else {

                    var elter = false

                    adatbazis.ExecuteReader(DB, "SELECT IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(megjegyzesszamla, '') as megjegyzesszamla, IFNULL(megjegyzesblokk, '') as megjegyzesblokk, IFNULL(szamlacim, '') as szamlacim FROM hazhoz_ugyfel WHERE ugyfelid = ?", ugyfelid).use { c ->
                        if (c.moveToFirst()) {
                            // Stored values are compared with the trimmed, back-converted field
                            // values. The phone is compared as telefonszam2 followed by
                            // telefonszam, the same form cimlist_valt loads, so an unchanged phone
                            // compares equal.
                            elter =
                                (adatbazis.mezo(c, "nev") != ekezetVissza(hunev)) ||
                                (adatbazis.mezo(c, "telefonszam") != ekezetVissza(hutel))  ||
                                (adatbazis.mezo(c, "szamlacim") != ekezetVissza(huszamlacim))  ||
                                (adatbazis.mezo(c, "megjegyzesszamla") != ekezetVissza(humegjegyszamla))  ||
                                (adatbazis.mezo(c, "megjegyzesblokk") != ekezetVissza(humegjegyblokk))
                        }
                    }

                    if (elter){
                        // On any difference all customer fields are rewritten: telefonszam2 is set
                        // to NULL, the whole number goes into telefonszam, and syncfel is moved by
                        // syncfelcase. With no difference nothing is written.
                        adatbazis.ExecuteNonQuery(DB, "UPDATE hazhoz_ugyfel SET nev = ?, telefonszam = ?, telefonszam2 = NULL, leiras = ?, $syncfelcase, megjegyzesszamla = ?, megjegyzesblokk = ?, szamlacim = ? WHERE ugyfelid = ?",
                            ekezetVissza(hunev),
                            ekezetVissza(hutel),
                            globals.ekezetcsere(hunev.trim()),
                            ekezetVissza(humegjegyszamla),
                            ekezetVissza(humegjegyblokk),
                            ekezetVissza(huszamlacim),
                            ugyfelid
                        )
                    }
                }

                // The address is matched again by exact city, street and house number among this
                // customer's valid addresses. The postcode is not part of the match.
                cimid = 0L

                adatbazis.ExecuteReader(DB, "SELECT cimekid, IFNULL(emelet, '') as emelet, IFNULL(ajto, '') as ajto, IFNULL(kapucsengo, '') as kapucsengo FROM hazhoz_cimek WHERE ugyfel_id = ? AND IFNULL(varos, '') = ? AND IFNULL(utca, '') = ? AND IFNULL(hazszam, '') = ? AND cinvalid IS NULL",
                    ugyfelid,
                    ekezetVissza(huvaros),
                    ekezetVissza(huutca),
                    ekezetVissza(huhazsz)
                ).use { c2 ->
                    if (c2.moveToFirst()) {
                        // A matching address is reused. Its floor, door and bell are rewritten
                        // only if one of them differs.
                        cimid = globals.ertekl(c2, "cimekid")
                        ujcimid = cimid

                        if ( (adatbazis.mezo(c2, "emelet") != ekezetVissza(huemelet))
                            || (adatbazis.mezo(c2, "ajto") != ekezetVissza(huajto))
                            || (adatbazis.mezo(c2, "kapucsengo") != ekezetVissza(hukapucsengo))) {

                            adatbazis.ExecuteNonQuery(DB, "UPDATE hazhoz_cimek SET $syncfelcase, emelet = ?, ajto = ?, kapucsengo = ? WHERE cimekid = ?",
                                ekezetVissza(huemelet),
                                ekezetVissza(huajto),
                                ekezetVissza(hukapucsengo),
                                cimid
                            )
                        }
                    }
                }

                // No match means a new address with id max plus one. The accent-replaced city and
                // street go into varosleiras and utcaleiras for later searches.
                if (ujcimid == null) {
                    cimid = globals.maxid("hazhoz_cimek", DB) + 1

                    adatbazis.ExecuteNonQuery(DB, "INSERT INTO hazhoz_cimek (cimekid, ugyfel_id, iranyitoszam, varos, varosleiras, utca, utcaleiras, hazszam, emelet, ajto, kapucsengo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        cimid,
                        ugyfelid,
                        ekezetVissza(huirsz),
                        ekezetVissza(huvaros),
                        globals.ekezetcsere(huvaros.trim()),
                        ekezetVissza(huutca),
                        globals.ekezetcsere(huutca.trim()),
                        ekezetVissza(huhazsz),
                        ekezetVissza(huemelet),
                        ekezetVissza(huajto),
                        ekezetVissza(hukapucsengo))

                    ujcimid = cimid
                }
            }

            // Szinkronizálás beindítás a Tranzakciók után
            Thread {
                // The sync runs on a plain background thread after the transactions have
                // committed, so closing does not wait for it. If szinkronszerv is null, nothing
                // runs.
                App.szinkronszerv?.szinkronazonnal()
            }.start()

            // A decimal comma is accepted: "1500,5" gives 1500.5. Empty or non-numeric text gives
            // null.
            val futardij = hufutardij.trim().replace(',', '.').toDoubleOrNull()

            // After a successful transaction ujcimid holds either the reused or the new address
            // id.
            bezar(ujcimid, futardij)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Trims the text, then converts it with App.ekezetconvert_vissza. Every write and every
     * comparison with stored text goes through this, while loaded values go through
     * App.ekezetconvert.
     */
    private fun ekezetVissza(s: String): String {
        return App.ekezetconvert_vissza(s.trim())
    }

    @Composable
    fun felulet() {
        if (!lathato) return
        // Keresés után kis késleltetéssel a cím-lista feltöltése
        LaunchedEffect(keresesgen) {
            // 0 means nothing has been edited yet, so the list loaded by megnyit is not reloaded.
            // A newer key cancels this effect during its delay, so only the last edit in a burst
            // reloads.
            if (keresesgen > 0) {
                delay(500)
                cimlistafeltolt(1)
            }
        }
        Box(
            modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x7F000000)).nemvillanokatt()
        ) {
            Box(
                modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp).FruitHatter(3)
            ) {
                Column(
                    modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 75.dp).FruitHatter(2)
                        .padding(10.dp)
                ) {
                    Row(Modifier.fillMaxWidth()) {
                        // Weights 1.6 and 1.0 give the left column 1.6/2.6 of the row width, and
                        // the rows below repeat the split.
                        mezo(
                            App.szava("Név:"), hunev, Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) { hunev_valt(it) }
                        mezo(
                            App.szava("Telefonszám:"), hutel, Modifier.weight(1.0f),
                            KeyboardType.Phone
                        ) { hutel_valt(it) }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        // The Box anchors the suggestion popup to the city field. ajanlo then
                        // offsets it 56 dp down, below the input.
                        Box(
                            Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) {
                            mezo(
                                App.szava("Város:"), huvaros, Modifier.fillMaxWidth()
                            ) { huvaros_valt(it) }
                            // Városra ajánló
                            if (automezo == 1) ajanlo()
                        }
                        // Only this field passes an Enter handler, which calls huirsz_enter.
                        mezo(
                            App.szava("Irányítószám:"), huirsz, Modifier.weight(1.0f),
                            KeyboardType.Number, { huirsz_enter() }
                        ) { huirsz_valt(it) }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        Box(
                            Modifier
                                .weight(1.6f)
                                .padding(end = 10.dp)
                        ) {
                            mezo(
                                App.szava("Utca:"), huutca, Modifier.fillMaxWidth()
                            ) { huutca_valt(it) }
                            // Utcára ajánló
                            if (automezo == 2) ajanlo()
                        }
                        mezo(App.szava("Házszám:"), huhazsz, Modifier.weight(1.0f)) {
                            huhazsz_valt(it)
                        }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        // Floor, door and bell write the state directly: no search and no postcode
                        // check.
                        mezo(
                            App.szava("Emelet:"), huemelet, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> huemelet = p }
                        mezo(
                            App.szava("Ajtó:"), huajto, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> huajto = p }
                        mezo(
                            App.szava("Kapucsengő:"), hukapucsengo, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> hukapucsengo = p }
                        mezo(
                            App.szava("Futár díj:"), hufutardij, Modifier.weight(1.0f),
                            KeyboardType.Decimal
                        ) { hufutardij_valt(it) }
                    }
                    mezo(App.szava("Számla cím:"), huszamlacim, Modifier.fillMaxWidth()) { p ->
                        huszamlacim = p
                    }
                    Row(Modifier.fillMaxWidth()) {
                        mezo(
                            App.szava("Megjegyzés: (számla)"), humegjegyszamla, Modifier
                                .weight(1.0f)
                                .padding(end = 10.dp)
                        ) { p -> humegjegyszamla = p }
                        mezo(App.szava("Megjegyzés: (blokk)"), humegjegyblokk, Modifier.weight(1.0f)) { p ->
                            humegjegyblokk = p
                        }
                    }
                    // The list state is remembered across recompositions, so paging keeps the
                    // scroll position.
                    val lista = rememberLazyListState()
                    // A lista aljára érve, legalább 50 címnél további címek kérése
                    val avegen by remember {
                        // derivedStateOf reads the layout info and cimlist but produces a new
                        // value only when the boolean flips. The effect below therefore fires once
                        // each time the end is reached.
                        derivedStateOf {
                            val utolso = lista.layoutInfo.visibleItemsInfo.lastOrNull()
                            // An empty list has no visible items, so this is false. With 50 rows,
                            // seeing index 49 makes it true.
                            utolso != null && utolso.index >= cimlist.size - 1
                        }
                    }
                    LaunchedEffect(avegen) {
                        // At least 50 rows means page 1 was full. For example, 30 rows means there
                        // is nothing more to ask for. cimlist_vege also stops once vege is set.
                        if (avegen && cimlist.size >= 50) cimlist_vege()
                    }
                    // Cím-lista
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1.0f)
                            .padding(top = 5.dp),
                        state = lista
                    ) {
                        // Rows have no key, so their position is passed to cimlist_valt as the
                        // index. A click selects the row and copies it into the fields.
                        itemsIndexed(cimlist) { index, it2 ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .border(
                                        1.dp,
                                        Color.Black,
                                        RoundedCornerShape(5.dp)
                                    )
                                    .background(
                                        Color(0xFFDCDCDC),
                                        RoundedCornerShape(5.dp)
                                    )
                                    .background(
                                        if (index == cimkijelolt) Color.Yellow else Color(0x00000000),
                                        RoundedCornerShape(5.dp)
                                    )
                                    .clickable { cimlist_valt(index) }
                                    .padding(5.dp)
                            ) {
                                // Shows tartalom, the two-line name/phone and city/address text.
                                txt(it2.tartalom, false, false, -11)
                            }
                        }
                    }
                }
                // Ok / Mégsem alul balra
                Row(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 10.dp, bottom = 10.dp)
                ) {
                        // Ok saves and closes; Mégsem closes without saving.
                        FeketeGomb(App.szava("Ok"), enabled = true, width = 150, onClick = { ok_Click() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Mégsem"), enabled = true, width = 150, onClick = { megsem_Click() })
                }
                // Cím törlése / Cím mezők törlése / Mezők törlése alul jobbra
                Row(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                        // Enabled only while a row is selected.
                        FeketeGomb(App.szava("Cím törlése"), enabled = cimkijelolt != -1, width = 150, fontsize = 14, onClick = { cimtorles_Click() })
                        Spacer(Modifier.width(10.dp))
                        // Uses the default keres = true, so clearing the address fields also
                        // reruns the search.
                        FeketeGomb(App.szava("Cím mezők törlése"), enabled = true, width = 150, fontsize = 14, onClick = { cimmezoktorlese() })
                        Spacer(Modifier.width(10.dp))
                        FeketeGomb(App.szava("Mezők törlése"), enabled = true, width = 150, fontsize = 14, onClick = { mezoktorlese_Click() })
                }
            }
        }
    }

    /**
     * Label-and-input row. The label has a fixed width of 110 dp and up to two lines, and the
     * input takes the rest of the row. kesz is the Enter handler.
     */
    @Composable
    private fun mezo(
        cimke: String,
        ertek: String,
        modifier: Modifier,
        tipus: KeyboardType = KeyboardType.Text,
        kesz: (() -> Unit)? = null,
        valtozas: (String) -> Unit,
    ) {
        Row(
            modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                cimke,
                modifier = Modifier.width(110.dp),
                color = fruitszin.sotetszurke,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = 2
            )
            // Passes the value and the change callback on to bevitelimezo, so each keystroke calls
            // the given *_valt method or assignment.
            bevitelimezo(
                "",
                szoveg = ertek,
                keyboardType = tipus,
                onEnterHandler = kesz,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Start,
                mezo_valt = { valtozas(it) }
            )
        }
    }

    // Suggestion popup shown 56 dp below the top, one clickable row per autolista entry.
    @Composable
    private fun ajanlo() {
        // Not focusable, so the text field keeps focus and typing continues. Dismissing it sets
        // automezo to 0, which removes it from composition.
        Popup(
            alignment = Alignment.TopStart,
            offset = IntOffset(0, with(ablak.resources.displayMetrics) { 56f * density }.toInt()),
            onDismissRequest = { automezo = 0 },
            properties = PopupProperties(focusable = false)
        ) {
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .background(Color.White)
                    .border(1.dp, Color.Black),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each entry is a pair (varosid or utcaid, name); auto_valaszt applies it to the field
                // automezo names.
                autolista.forEach {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .nemvillanokatt {
                                // The click passes the whole pair, so auto_valaszt gets both the
                                // id and the display name.
                                auto_valaszt(it)
                            }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(text = it.second, color = Color.Black, fontSize = 15.sp, maxLines = 1)
                    }
                }
            }
        }
    }

    /**
     * One row of the result list. A cimekid of -100 marks a customer without an address.
     */
    class cimtype(val ugyfelid: Long, val cimekid: Long, val nev: String, val telefonszam: String, val varos: String, val cim: String) {
        /**
         * Two spaces separate name and phone. The second line is the city text, with the postcode
         * first when present, followed by the address.
         */
        val tartalom: String get() = "$nev  $telefonszam\n$varos, $cim"
    }
}
