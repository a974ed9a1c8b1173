package hu.ixsavan.ixsavan

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class hazhozugyfel(private val ablak: Activity) {

    // Callback, amelyet a Megerősítésnél hívunk meg.
    private var kesz: ((Long?, Double?) -> Unit)? = null

    private var irszkezi = 0
    private var futardijkezi = 0

    // Az aktuális panel láthatósága.
    var lathato by mutableStateOf(false)
        private set

    // Az aktuális telefonszám, amit ha van, akkor előre be lehet írni az ügyfélkeresőben.
    var akttelefonszam = ""

    // Az aktuális házhozszállítási cím azonosítója; ha meg van adva, a következő keresés csak erre a címre szűr.
    var akthazhozcimid: Long? = null
    // A keresési listában kijelölt sor indexe.
    var cimkijelolt by mutableStateOf(-1)

    // Az ablakban megjelenő keresési mezők listája.
    var hunev by mutableStateOf("")
    var hutel by mutableStateOf("")
    var huvaros by mutableStateOf("")
    var huirsz by mutableStateOf("")
    var huutca by mutableStateOf("")
    var huhazsz by mutableStateOf("")
    var huemelet by mutableStateOf("")
    var huajto by mutableStateOf("")
    var hukapucsengo by mutableStateOf("")
    var hufutardij by mutableStateOf("")
    var huszamlacim by mutableStateOf("")
    var humegjegyszamla by mutableStateOf("")
    var humegjegyblokk by mutableStateOf("")

    // Az aktuálisan kiválasztott város azonosítója.
    private var aktvarosid = -1L

    // A lista, amiben az adatokat megjelenítjük.
    val cimlist: SnapshotStateList<cimtype> = mutableStateListOf()


    private var aktoldal = 1
    private var vege = false

    var keresesgen by mutableStateOf(0)
        private set

    val autolista = mutableStateListOf<Pair<Long, String>>()

    var automezo by mutableStateOf(0)

    // A syncfel oszlop frissítéséhez használt SQL kifejezés.
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"


    fun megnyit(cimid:Long?, telefonszam: String, kesz: (Long?, Double?) -> Unit) {
        try {
            this.akthazhozcimid = cimid
            this.akttelefonszam = telefonszam
            this.kesz = kesz
            mezoktorlese()
            hutel = telefonszam
            cimkijelolt = -1
            cimlistafeltolt(1)
            // With exactly one hit the panel opens with that address already chosen, saving a tap.
            if (cimlist.size == 1) {
                // Ha csak 1 cím van a listában, azonnal kiválasztjuk.
                cimlist_valt(0)
            }
            lathato = true
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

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
        irszkezi = 0
        aktvarosid = -1
        automezo = 0
    }

    fun elrejt() {
        lathato = false
        automezo = 0
        // Dropping the callback here means hiding the panel without confirming never reports a
        // selection.
        kesz = null
    }

    // Elrejti a panelt, és egyszer hívja meg a kész callbacket a kiválasztott címmel és futárdíjjal.
    private fun bezar(cimid:Long?, futardij: Double?) {
        lathato = false
        automezo = 0
        // The callback is cleared before it is invoked, so even if it reopens or closes the panel
        // it runs at most once per opening.
        val k = kesz
        kesz = null
        k?.invoke(cimid, futardij)
    }

    // Új keresést indít a keresesgen növelésével.
    fun ujrakeres() {
        // Only the counter is raised here; whoever observes keresesgen performs the actual reload.
        keresesgen++
    }

    /**
     * Accents are replaced and the text lowercased so it matches the lower() columns in the query;
     * the value is wrapped in % for a substring match.
     */
    private fun like(s: String) : String {
        return "%" + globals.ekezetcsere(s).lowercase().trim() + "%"
    }

    fun cimlistafeltolt(oldal: Int) {
        try {

            // Ha az új keresésnél már ki volt jelölve egy sor, akkor ugyanez legyen kijelölve az új listában is.
            val elozo = cimlist.getOrNull(cimkijelolt)?.cimekid

            // Only the first page starts a new result; later pages are appended to the rows
            // already shown.
            if (oldal == 1) {
                cimlist.clear()
                vege = false
            }
            aktoldal = oldal

            val sql = StringBuilder(
                "SELECT ugyfelid, IFNULL(cimekid, -100) as cimekid, IFNULL(iranyitoszam, '') as iranyitoszam, IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(varos, '') as varos, IFNULL(utca, '') as utca, IFNULL(hazszam, '') as hazszam, IFNULL(emelet, '') as emelet, IFNULL(ajto, '') as ajto, IFNULL(kapucsengo, '') as kapucsengo FROM hazhoz_ugyfel LEFT JOIN hazhoz_cimek ON ugyfel_id = ugyfelid WHERE invalid IS NULL AND cinvalid IS NULL "
            )
            val p = mutableListOf<Any>()

            // Blank or whitespace-only fields add no condition, so with every field empty all
            // valid customers are listed.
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

            if (hutel.trim() != "") {
                sql.append(" AND lower(IFNULL(telefonszam2, '') || IFNULL(telefonszam, '')) LIKE ? ")
                p.add(like(hutel))
            }

            if (huirsz.trim() != "") {
                sql.append(" AND lower(iranyitoszam) LIKE ? ")
                p.add(like(huirsz))
            }

            akthazhozcimid?.let {
                sql.append(" AND cimekid = ? ")
                p.add(it)
            }
            // The address filter is used for one query only, so paging or a new search after
            // opening lists every matching address again.
            akthazhozcimid = null

            // Pages are 50 rows and 1-based: page 3 gives "LIMIT 100, 50". The offset is built
            // from an Int, not user text, so it is not bound as a parameter.
            sql.append(" ORDER BY leiras LIMIT " + ((oldal - 1) * 50) + ", 50")

            var db = 0
            adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql.toString(), *p.toTypedArray()).use {
                while (it.moveToNext()) {
                    db++
                    var huiranyitoszam = adatbazis.mezo(it, "iranyitoszam")
                    var hucim = adatbazis.mezo(it, "utca") + " " + adatbazis.mezo(it, "hazszam") + " " + adatbazis.mezo(it, "emelet")
                    // The slash only joins floor and door when both are non-empty, so a lone door
                    // number is not shown as "/5".
                    if(adatbazis.mezo(it, "emelet") != "" && adatbazis.mezo(it, "ajto") != "") hucim += "/"
                    hucim += adatbazis.mezo(it, "ajto")
                    if(adatbazis.mezo(it, "kapucsengo") != "") hucim += " " + App.szava("Kapucsengő:") + adatbazis.mezo(it, "kapucsengo")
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

            // A page shorter than 50 rows means no further page exists; an exactly full last page
            // still needs one more, empty load to set this.
            if (db < 50) {
                vege = true
            }

            // Later pages leave the selection alone, since appending rows does not shift existing
            // indices.
            if (oldal == 1) {
                // Csak az első oldal betöltésekor állítjuk a kijelölést: ha ugyanez a cím megvan az új listában, az legyen kijelölt.
                cimkijelolt = -1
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
    
}
