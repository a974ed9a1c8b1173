package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset

class kds : FruitForm() {

    // jelzi, hogy nyitva van-e a kdspopup
    @Volatile private var popupnyitva: Boolean = false

    ///////////////////////////////////////////////////////////////////////////
    // Allapotvalaszto popup – fejlec, korsor es tetelsor ugyanazt a popupot nyitja
    ///////////////////////////////////////////////////////////////////////////
    private fun popupnyit(
        akt: kds_asztal,
        kor: korsoroktype?,
        termek: kdstermektype?,
        cords: Offset,
        fejleccel: Boolean,
        valasz: (Int) -> Unit,
    ) {
        val d = resources.displayMetrics.density
        // The popup position comes from pixels converted to dp by dividing by density, e.g. helyx
        // 300 plus tap x 60 at density 2.0 gives 180; the header height is added only when the tap
        // came from below the header.
        val c = Offset(
            (akt.helyx + cords.x) / d,
            (akt.helyy + cords.y + if (fejleccel) akt.fejlecmagassag else 0f) / d
        )
        val hely = Offset(akt.helyx / d, akt.helyy / d)
        popupnyitva = true
        // The close callback always clears the window reference and the open flag before calling
        // valasz, so a new popup can open from inside valasz; a result of 0 means cancelled and
        // never calls valasz.
        kdspopupablak = kdspopup(akt, kor, termek, c, hely, { siker ->
            kdspopupablak = null
            popupnyitva = false
            if (siker != 0) vedett { valasz(siker) } // bezaras utan a valasztott allapottal hivja a valaszt
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // KDS ertesito
    // 1 = Megkapta | 2 = Elkezdve | 3 = Elkeszult | 4 = Kiadva
    ///////////////////////////////////////////////////////////////////////////
    internal fun kdsertesit(
        allapot: Int,
        arid: Long,
        asztnev: String,
        rendelesszam: String,
        rendelesidk: String,
        vevohivoszoveg: String,
    ) {
        try {
            val b = App.beallitasok ?: return
            val uzenet = when (allapot) {
                1 -> "! M E G K A P T A !"
                2 -> "! E L K E Z D V E !"
                3 -> "! E L K \u00c9 S Z \u00dc L T !"
                4 -> "! K I A D V A !"
                else -> return
            }
            // The printer id is read per state from "kdsprinter1".."kdsprinter4"; if the value is
            // blank or not numeric, nothing is printed, but customer calling still runs.
            val aktprinter = b.ertek("kdsprinter$allapot").trim().toLongOrNull()
            if (aktprinter != null) {
                // Printing runs on its own thread so a slow printer does not block the caller; its
                // errors are only logged.
                Thread({
                    try {
                        KDSUZENET(arid, rendelesidk, asztnev, uzenet, rendelesszam, aktprinter)
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                }, "kdsuzenet").start()
            }
            // vevohivas csak ELKEZDVE (2) ill. KIADVA (4) allapotban
            if ((allapot == 2 || allapot == 4) &&
                b.ertek("vevohivoip") != "" && rendelesszam != ""
            ) {
                // The message is order number, "~", text, with "|K" appended only in the started
                // state, e.g. "42~Pizza|K".
                vevokuldes.mindnek(rendelesszam + "~" + vevohivoszoveg + if (allapot == 2) "|K" else "")
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Asztal kontener kattintas (rendeles lezaras)
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_LezarClicked(akt: kds_asztal) {
        try {
            if (!kattinthato()) return
            var vannemjo = false
            // Any item below state 3 (not yet finished) makes the close step ask for confirmation
            // first.
            for (lista in akt.termekek) for (t in lista)  if (t.allapot < 3) vannemjo = true
            val arid = akt.asztalrendelesid
            // An order id of -1 means no order is attached, so there is nothing to close.
            if (arid == -1L) return

            val lezar1 = {
                val sablon = kdstermsablon.ifBlank { "-1" }
                irasfuttat({ lezarIras(this, arid, sablon) }, { lezarUtana(this) })
                Unit
            }

            if (vannemjo) App.uzenet(
                this,
                App.szava("M\u00e9g van befejezetlen rendel\u00e9s!"),
                msgtipus.OkMegsem
            ) { if (it == 1 && kattinthato()) lezar1() } else lezar1()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Kor kontener kattintas
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_KorClicked(akt: kds_asztal, kor: korsoroktype, cords: Offset) {
        try {
            if (!kattinthato()) return
            // Items for a round are read at index korszam + 1, so termekek holds something other
            // than the round at index 0; a missing index ends the click with no action.
            val lista = ArrayList(akt.termekek.getOrNull(kor.korszam + 1) ?: return)
            val arid = akt.asztalrendelesid
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            var vandfogadatlan = false
            // The "-1" seed keeps the IN (...) list valid when no item matches, e.g. ids 5 and 7
            // give "-1,5,7"; it assumes no real order id is -1.
            var rendelesidek = "-1" // -1 kezdoertek, igy az IN (...) lista sosem ures
            var rendelesidek_total = "-1"
            for (t in lista) {
                if (t.allapot == 0) { // fogadatlan tetel
                    vandfogadatlan = true
                    rendelesidek += "," + t.rendelesid
                }
                rendelesidek_total += "," + t.rendelesid
            }

            // Unreceived items are only marked as received here, and no popup opens; the state
            // popup opens only once every item in the round has been received.
            if (vandfogadatlan) irasfuttat(//"ugrás megkapott állapotba ?"
                {
                    kdsiras(
                        arid,
                        "kds_megkapta = '1'",
                        "rendelesid IN (" + rendelesidek + ") AND asztal_rendeles_id = '" + arid + "' AND IFNULL(kds_megkapta, 0) = 0 AND storno_id is null"
                    )
                }, { korFogadatlanUtana(lista, akt, this, arid, nev, rsz, rendelesidek) }) else {

                //1. Kiirás 2.utána (Execles.utáni)
                popupnyit(akt, kor, null, cords, true) { siker ->
                    if (siker in 1..3) {
                        irasfuttat(//"általános állapotba állítás"
                            {
                                korSikerIras(this, arid, siker, rendelesidek_total)
                            }, { korSikerUtana(lista, siker, akt, this, arid, nev, rsz, rendelesidek_total) })
                    } else if (siker == 4) irasfuttat(//"ugrás kiadott állapotba ?"
                        {
                            korNegyIras(this, arid, rendelesidek_total)
                        }, { korNegyUtana(lista, this, arid, nev, rsz, rendelesidek_total) })
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fejlec kontener kattintas
    ///////////////////////////////////////////////////////////////////////////
    fun Kds_FejlecClicked(akt: kds_asztal, cords: Offset) {
        try {
            if (!kattinthato()) return
            val osszes = ArrayList<kdstermektype>()
            // The header acts on every item from every round, unlike the round click, which acts
            // on one round only.
            for (lista in akt.termekek) osszes.addAll(lista)
            val arid = akt.asztalrendelesid
            // The round click does not check for an order id of -1, but the header and close
            // clicks do.
            if (arid == -1L) return
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            var vandfogadatlan = false
            var rendelesidek = "-1" // -1 kezdoertek, igy az IN (...) lista sosem ures
            var rendelesidek_total = "-1"
            for (t in osszes) {
                if (t.allapot == 0) {
                    vandfogadatlan = true
                    rendelesidek += "," + t.rendelesid
                }
                rendelesidek_total += "," + t.rendelesid
            }
            if (vandfogadatlan) irasfuttat({//"ugrás megkapott állapotba ?"
                kdsiras(
                    arid,
                    "kds_megkapta = '1'",
                    "rendelesid IN (" + rendelesidek + ") AND asztal_rendeles_id = '" + arid + "' AND IFNULL(kds_megkapta, 0) = 0 AND storno_id is null"
                )
            }, { fejlecFogadatlanUtana(osszes, akt, this, arid, nev, rsz, rendelesidek) }) else {

                //1. Kiirás 2.utána (Execles.utáni)
                popupnyit(akt, null, null, cords, false) { siker ->
                    if (siker in 1..3) {
                        irasfuttat({//"általános állapotba állítás"
                            fejlecSikerIras(this, arid, siker, rendelesidek_total)
                        }, {
                            fejlecSikerUtana(
                                osszes,
                                siker,
                                akt,
                                this,
                                arid,
                                nev,
                                rsz,
                                rendelesidek_total
                            )
                        })
                    } else if (siker == 4) irasfuttat({//"ugrás kiadott állapotba ?"
                        fejlecNegyIras(
                            this,
                            arid,
                            rendelesidek_total
                        )
                    }, { fejlecNegyUtana(osszes, this, arid, nev, rsz, rendelesidek_total) })
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Asztal kontener kattintas (tetelsor)
    ///////////////////////////////////////////////////////////////////////////
    fun kds_asztal_SorClicked(akt: kds_asztal, termek: kdstermektype, cords: Offset) {
        try {
            if (!kattinthato()) return
            val arid = akt.asztalrendelesid
            val nev = akt.asztalnev
            val rsz = akt.rendelesszam
            val rid = termek.rendelesid
            // A single unreceived item is only marked received, then the handler returns without
            // offering further states.
            if (termek.allapot == 0) {
                irasfuttat({
                    kdsiras(arid, "kds_megkapta = '1'", "rendelesid = '" + rid + "'")
                }, { kdsAsztalSorUtana(termek, akt, this, arid, nev, rsz, rid) })
                return
            }
            // allapotvalaszto popup
            popupnyit(akt, null, termek, cords, true) { siker ->
                if (siker in 1..3) irasfuttat(
                    { kdsAsztalSorSikerIras(this, arid, siker, rid) },
                    { kdsAsztalSorSikerUtana(termek, siker, akt, this, arid, nev, rsz, rid) }) else if (siker == 4) irasfuttat(//"ugrás kiadott állapotba ?"
                    { kdsAsztalSorNegyIras(this, arid, rid) },
                    { kdsAsztalSorNegyUtana(termek, this, arid, nev, rsz, rid) })
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Returns the header or body value from the comma-separated "rendelesblokk" setting, or the
     * first digit of "rendelesmezok" for "blokkpult".
     */
    private fun szamlarendez(b: FruitBeallitas, mit: String): Int {
        var i = 0
        try {
            when (mit) {
                "blokkfejlec" -> i = b.ertek("rendelesblokk").split(',')[0].trim().toInt()
                "blokktorzs" -> i = b.ertek("rendelesblokk").split(',')[1].trim().toInt()
                "blokkpult" -> i =
                    b.ertek("rendelesmezok").substring(0, 1).toInt()
            }
        } catch (e: Exception) {
            // The header and body block settings fall back to 16 when the setting is missing or
            // not numeric; "blokkpult" and unknown keys stay 0.
            if (mit == "blokkfejlec" || mit == "blokktorzs") i = 16
        }
        return i
    }

}
