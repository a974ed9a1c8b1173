package hu.ixsavan.ixsavan

import androidx.compose.runtime.mutableStateListOf
import hu.ixsavan.ixsavan.tableload.Math

class hazhozugyfel {
    private var futardijkezi = 0
    private var irszkezi = 0
    private var vege = false
    private var aktvarosid: Long = 0
    private val cimlist = mutableStateListOf<cimtype>()
    private var aktoldal: Int = 0

    private val autolista = mutableStateListOf<Pair<Long, String>>()
    /**
     * Loads the next page of addresses unless the last load reached the end.
     */
    fun cimlist_vege() {
        if (vege) return
        cimlistafeltolt(aktoldal + 1)
    }
    fun cimlist_valt(index: Int) {
        try {
            cimkijelolt = index
            val sor = cimlist.getOrNull(index) ?: return

            val db2 = adatbazis.kapcsolat()
            adatbazis.ExecuteReader(
                db2,
                "SELECT IFNULL(nev, '') as nev, IFNULL(telefonszam2, '') || IFNULL(telefonszam, '') as telefonszam, IFNULL(megjegyzesszamla, '') as megjegyzesszamla, IFNULL(megjegyzesblokk, '') as megjegyzesblokk, IFNULL(szamlacim, '') as szamlacim FROM hazhoz_ugyfel WHERE ugyfelid = ?",
                sor.ugyfelid
            ).use { c ->
                if (c.moveToFirst()) {
                    hunev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    hutel = App.ekezetconvert(adatbazis.mezo(c, "telefonszam"))
                    humegjegyszamla = App.ekezetconvert(adatbazis.mezo(c, "megjegyzesszamla"))
                    humegjegyblokk = App.ekezetconvert(adatbazis.mezo(c, "megjegyzesblokk"))
                    huszamlacim = App.ekezetconvert(adatbazis.mezo(c, "szamlacim"))
                }
            }

            // -100-as cimekid esetén a címmezőket töröljük
            if (sor.cimekid == -100L) {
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

            // Closes any open suggestion list, then recomputes the fee for the newly loaded postal
            // code.
            automezo = 0
            futardijcheck()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun futardijcheck() {
        try {
            // A courier fee entered by hand is never overwritten by the postal code lookup.
            if (futardijkezi != 0) return
            if (huirsz.trim() != "") {
                val d = adatbazis.ExecuteScalar(
                    adatbazis.kapcsolat(),
                    "SELECT IFNULL(futardij, 0) FROM hazhoz_futardij WHERE iranyitoszam = ?",
                    huirsz.trim()
                )
                // A missing row or a value that is not a number leaves the fee empty instead of 0.
                hufutardij =
                    (d?.toDoubleOrNull()?.let { Math.ToString(it) }) ?: ""
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }


    // a mezők értékadásai

    fun hunev_valt(s: String) {
        hunev = s

        ujrakeres()
    }

    fun hutel_valt(s: String) {
        hutel = s
        ujrakeres()
    }

    fun hufutardij_valt(s: String) {
        hufutardij = s
        // Any non-empty entry marks the fee as manual; clearing it lets the postal code lookup
        // fill it again.
        futardijkezi = if (s != "") 1 else 0
    }

    fun huirsz_valt(s: String) {
        huirsz = s
        // A postal code typed by the user blocks irszamcheck from replacing it with the city's
        // only code.
        irszkezi = if (s != "") 1 else 0
        futardijcheck()
        ujrakeres()
    }
    fun huirsz_enter() {
        try {
            // Runs only while the city field is empty, so a city already present is never
            // replaced.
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

                // The city is set only when the postal code maps to exactly one city; zero or
                // several leave it empty.
                if (varosok.count() == 1) {
                    aktvarosid = varosok[0].first
                    huvaros = varosok[0].second
                    ujrakeres()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    fun huvaros_valt(s: String) {
        huvaros = s
        // Typing a city by hand drops the selected id, so the street search below will not filter
        // by a city that no longer matches the text.
        aktvarosid = -1
        ujrakeres()

        try {
            autolista.clear()
            val k = globals.ekezetcsere(s).lowercase().trim()
            // An empty or whitespace-only text shows no suggestions and runs no query.
            if (k == "") {
                automezo = 0
                return
            }

            val db2 = adatbazis.kapcsolat()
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

            // Only when the prefix query returned fewer than 11 rows; a full first page skips the
            // substring search.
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
            // automezo tells which field the suggestions belong to: 0 none, 1 city, 2 street;
            // auto_valaszt relies on this value.
            automezo = if (autolista.isEmpty()) 0 else 1
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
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
            // Streets are first searched within the entered postal code, matching anywhere in the
            // name.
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

            // Falls back to the selected city's streets only if the postal code search gave
            // nothing and a city was chosen from the list, not typed.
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

            automezo = if (autolista.isEmpty()) 0 else 2
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
    fun huhazsz_valt(s: String) {
        huhazsz = s

        irszamcheckutca()
    }
    fun auto_valaszt(e: Pair<Long, String>) {
        try {
            // The chosen item is applied to the field the list was built for; setting automezo to
            // 0 closes the list.
            if (automezo == 1) {
                huvaros = e.second
                aktvarosid = e.first
                automezo = 0

                // A city picked from the list has a real id, so its postal code can be filled in
                // when it is unambiguous.
                irszamcheck(e.first)
            } else if (automezo == 2) {
                huutca = e.second
                automezo = 0

                irszamcheckutca()
            }

            ujrakeres()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun irszamcheck(varosid: Long) {
        // Skipped when the user typed the postal code, so a manual value is kept.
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
        // With zero or several postal codes for the city nothing is filled in; one code is written
        // and its courier fee is looked up.
        if (irszok.count() == 1) {
            huirsz = irszok[0]
            futardijcheck()
        }
    }
}
