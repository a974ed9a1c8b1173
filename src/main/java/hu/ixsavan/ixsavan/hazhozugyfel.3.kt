package hu.ixsavan.ixsavan

import android.app.Activity
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.database.sqlite.transaction
import hu.ixsavan.ixsavan.App.Companion.aktmunkanap
import hu.ixsavan.ixsavan.App.Companion.ekezetconvert_vissza
import hu.ixsavan.ixsavan.App.Companion.szava
import hu.ixsavan.ixsavan.App.Companion.szinkronszerv
import hu.ixsavan.ixsavan.App.Companion.uzenet
import hu.ixsavan.ixsavan.adatbazis.Companion.ExecuteNonQuery
import hu.ixsavan.ixsavan.adatbazis.Companion.ExecuteReader
import hu.ixsavan.ixsavan.adatbazis.Companion.ExecuteScalar
import hu.ixsavan.ixsavan.adatbazis.Companion.mezo
import hu.ixsavan.ixsavan.globals.ertekl
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.maxid

class hazhozugyfel(
    private val ablak: Activity,
    private val cimlist: SnapshotStateList<cimtype>,
    private val syncfelcase: String
) {
    private var irszkezi = 0

    private var aktvarosid : Long = -1

    private fun irszamcheckutca() {
        try {
            // The postcode is not looked up when it was typed by hand (irszkezi == 1) or when no
            // street is given.
            if ((irszkezi == 1) || (huutca.trim() == "")) return

            // Only the leading digits of the house number are used, so "12/B" gives 12. Text with
            // no leading digits gives null, and the range filter is then skipped.
            val hsz = Regex("^\\d+").find(huhazsz.trim())?.value?.toIntOrNull()

            var sql = "SELECT DISTINCT iranyitoszam FROM hazhoz_utca JOIN hazhoz_utca_iranyitoszam ON utcaid = utca_id WHERE lower(utcaleiras) = ? "

            val p = mutableListOf<Any>()

            // The street is matched on utcaleiras in lower case, so the parameter is put into the
            // same accent-replaced, lower-case form.
            p.add(globals.ekezetcsere(huutca).lowercase().trim())

            if (aktvarosid != -1L) {
                sql += " AND varosid = ? "
                p.add(aktvarosid)
            }

            if (hsz != null) {
                // A NULL kezd or veg means that end of the street segment is open, so a segment
                // with neither limit matches every house number.
                sql += " AND (kezd <= ? OR kezd IS NULL) AND (veg >= ? OR veg IS NULL) "
                p.add(hsz)
                p.add(hsz)
            }

            val irszok = mutableListOf<Any?>()

            val DB = adatbazis.kapcsolat()
            DB.ExecuteReader(sql, *p.toTypedArray()).use { c ->
                while (c.moveToNext()) irszok.add(c.mezo("iranyitoszam"))
            }

            // The postcode is filled in only when exactly one matches. With none or several, the
            // field is left as it is.
            if (irszok.size == 1) {
                huirsz = irszok[0] as String
                futardijcheck()
            }
        } catch (ex: Exception) {
            hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun megsem_Click() {
        bezar(null, null)
    }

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

        // The automatic fields are reset along with the address. Passing keres = false lets the
        // caller clear more fields before the single search call.
        setAutomezo(0)

        if (keres) ujrakeres()
    }

    fun mezoktorlese_Click() {
        cimmezoktorlese(false)

        hunev = ""
        hutel = ""
        humegjegyszamla = ""
        humegjegyblokk = ""

        cimkijelolt = -1

        ujrakeres()
    }

    fun cimtorles_Click() {
        try {
            var sor = cimlist.getOrNull(cimkijelolt) ?: return
            
            val DB = adatbazis.kapcsolat()
            DB.transaction {
                // A row whose cimekid is -100 has no database address row, so only the customer
                // check below applies to it.
                if (sor.cimekid != -100L) ExecuteNonQuery("UPDATE hazhoz_cimek SET $syncfelcase, cinvalid = 1 WHERE cimekid = ?", sor.cimekid)

                // If no live address is left for the customer, the customer is also marked
                // invalid. The COUNT is read after the UPDATE inside the same transaction, so it
                // already excludes this address.
                var maradt = (ExecuteScalar("SELECT COUNT(*) FROM hazhoz_cimek WHERE ugyfel_id = ? AND cinvalid IS NULL", sor.ugyfelid))?.toDoubleOrNull() ?: 0.0

                if (maradt == 0.0) ExecuteNonQuery("UPDATE hazhoz_ugyfel SET $syncfelcase, invalid = 1 WHERE ugyfelid = ?", sor.ugyfelid)
            }

            // The list row is removed only after the transaction, so a failed delete leaves the
            // list unchanged.
            cimlist.removeAt(cimkijelolt)

            cimkijelolt = -1

            mezoktorlese()
        } catch (ex: Exception) {
            hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun ok_Click() {
        try {
            // All checks finish before any database write, so a rejected save changes nothing.
            if (aktmunkanap == -1L) {
                uzenet(ablak, szava("Nincs nyitott munkanap!"), null)
                return
            }

            if (hunev.trim() == "") {
                uzenet(ablak, szava("Nincs ügyfélnév megadva!"), null)
                return
            }

            if (hutel.trim() == "") {
                uzenet(ablak, szava("Nincs telefonszám megadva!"), null)
                return
            }

            if ((huvaros.trim() == "") || (huutca.trim() == "")) {
                uzenet(ablak, szava("Nincs cím megadva!"), null)
                return
            }

            var cimid : Long?

            var ujcimid: Long? = null

            val DB = adatbazis.kapcsolat()

            var ugyfelid = -1L

            // With a selected list row its customer is reused without a name or phone lookup, so
            // editing the name updates that customer instead of creating a new one.
            var sor = cimlist.getOrNull(cimkijelolt)

            if (sor != null) {
                ugyfelid = sor.ugyfelid
                cimid = sor.cimekid
            }
            else {
                // Van-e már ilyen névvel és telefonszámmal ügyfél?
                DB.ExecuteReader("SELECT ugyfelid FROM hazhoz_ugyfel WHERE nev = ? AND telefonszam = ? AND invalid IS NULL", ekezetVissza(hunev), ekezetVissza(hutel)).use { c ->
                    if (c.moveToFirst()) {
                        ugyfelid = c.ertekl("ugyfelid")
                    }
                }
            }

            // Customer row and address row are written in one transaction, so a failure leaves
            // neither half written. The new ids come from maxid + 1, which is read inside the same
            // transaction.
            DB.transaction {
                if (ugyfelid == -1L) {
                    // Nincs ilyen névvel és telefonszámmal ügyfél, újat veszünk fel
                    ugyfelid = maxid("hazhoz_ugyfel", DB) + 1

                    ExecuteNonQuery("INSERT INTO hazhoz_ugyfel (ugyfelid, nev, leiras, telefonszam, megjegyzesszamla, megjegyzesblokk, szamlacim) VALUES (?, ?, ?, ?, ?, ?, ?)",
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

                    // The customer row is rewritten only when a stored field differs from the
                    // entered one, so an unchanged save does not mark it for sync.
                    var elter = false

                    // telefonszam2 and telefonszam are joined here because the UPDATE below writes
                    // the whole number into telefonszam and sets telefonszam2 to NULL. A stored
                    // split number that joins to the entered text then counts as unchanged.
                    DB.ExecuteReader("SELECT IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(megjegyzesszamla, '') as megjegyzesszamla, IFNULL(megjegyzesblokk, '') as megjegyzesblokk, IFNULL(szamlacim, '') as szamlacim FROM hazhoz_ugyfel WHERE ugyfelid = ?", ugyfelid).use { c ->
                        if (c.moveToFirst()) {
                            elter =
                                (c.mezo("nev") != ekezetVissza(hunev)) ||
                                (c.mezo("telefonszam") != ekezetVissza(hutel))  ||
                                (c.mezo("szamlacim") != ekezetVissza(huszamlacim))  ||
                                (c.mezo("megjegyzesszamla") != ekezetVissza(humegjegyszamla))  ||
                                (c.mezo("megjegyzesblokk") != ekezetVissza(humegjegyblokk))
                        }
                    }

                    if (elter){
                        ExecuteNonQuery("UPDATE hazhoz_ugyfel SET nev = ?, telefonszam = ?, telefonszam2 = NULL, leiras = ?, $syncfelcase, megjegyzesszamla = ?, megjegyzesblokk = ?, szamlacim = ? WHERE ugyfelid = ?",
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

                // The address lookup runs even for an existing address row, so picking a listed
                // row with a different city, street or house number adds a new address instead of
                // renaming the old one.
                cimid = 0L

                // Addresses match on city, street and house number only. Floor, door and bell
                // differences update the found row instead of creating a second one.
                DB.ExecuteReader("SELECT cimekid, IFNULL(emelet, '') as emelet, IFNULL(ajto, '') as ajto, IFNULL(kapucsengo, '') as kapucsengo FROM hazhoz_cimek WHERE ugyfel_id = ? AND IFNULL(varos, '') = ? AND IFNULL(utca, '') = ? AND IFNULL(hazszam, '') = ? AND cinvalid IS NULL",
                    ugyfelid,
                    ekezetVissza(huvaros),
                    ekezetVissza(huutca),
                    ekezetVissza(huhazsz)
                ).use { c2 ->
                    if (c2.moveToFirst()) {
                        cimid = c2.ertekl("cimekid")
                        ujcimid = cimid

                        if ( (c2.mezo("emelet") != ekezetVissza(huemelet))
                            || (c2.mezo("ajto") != ekezetVissza(huajto))
                            || (c2.mezo("kapucsengo") != ekezetVissza(hukapucsengo))) {

                            ExecuteNonQuery("UPDATE hazhoz_cimek SET $syncfelcase, emelet = ?, ajto = ?, kapucsengo = ? WHERE cimekid = ?",
                                ekezetVissza(huemelet),
                                ekezetVissza(huajto),
                                ekezetVissza(hukapucsengo),
                                cimid
                            )
                        }
                    }
                }

                // ujcimid is still null only when no live address matched, and after this block it
                // always holds the id passed to bezar.
                if (ujcimid == null) {
                    cimid = maxid("hazhoz_cimek", DB) + 1

                    ExecuteNonQuery("INSERT INTO hazhoz_cimek (cimekid, ugyfel_id, iranyitoszam, varos, varosleiras, utca, utcaleiras, hazszam, emelet, ajto, kapucsengo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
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
                szinkronszerv?.szinkronazonnal()
            }.start()

            // A decimal comma is accepted, so "1500,5" becomes 1500.5. Empty or unparsable text
            // gives null.
            val futardij = hufutardij.trim().replace(',', '.').toDoubleOrNull()

            bezar(ujcimid, futardij)
        } catch (ex: Exception) {
            hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun ekezetVissza(s: String): String {
        return ekezetconvert_vissza(s.trim())
    }
}
