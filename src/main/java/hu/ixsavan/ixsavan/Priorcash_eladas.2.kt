package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import hu.ixsavan.ixsavan.tableload.vivovalasz

import kotlin.math.abs

fun priorcash.eladasbol_szamlanyomtatas(fizetgrid_alap: termekgridtype_alap, fizetoeszkozok: List<fizetestype>?,
                                        afalist: List<afabonttype>, szamlaosszeg: Double, rendelesszam: String?,
                                        kerekites: Double, futardijbrutto: Double, asztal: String, maradekkiutes: Int,
                                        borravalo: List<fizetestype>?, van_ugyfel_fizetes_pont: Double = 0.0,
                                        tranzakcioadatok: vivovalasz?, visszajaro: Int, szamlakid : Long?, egyebinfo: Any?): prioreladasvalasztype? {
    var valasz = prioreladasvalasztype()
    try {
        // A copy is made only when the grid is not already the concrete type; otherwise the lines
        // passed in are modified in place.
        var fizetgrid = fizetgrid_alap as? termekgridtype ?: prior_termekgridmasol(fizetgrid_alap)
        var szervizdij_total = 0.0
        var osszeg_total = 0.0
        // The cast throws if egyebinfo is not this type, which lands in the catch and returns a
        // response with no success flag.
        var egyebinfo_rat = (egyebinfo as kaszinovendegtipus)
        val aktszerviz = egyebinfo_rat.aktszerviz
        val beall = App.beallitasok

        val menuarany = globals.getmenuarany(fizetgrid.termekek)
        var hazhozszallitas = 0

        for (j in fizetgrid.termekek.indices) {
            var tj = fizetgrid.termekek[j] as termekgridtyp_alap
            if (tj.menu_id == null) {
                // Lines get a service charge only if priced, not exempt, and either take-away
                // charging is off or the line is not take-away.
                if (tj.termekarmod > 0 && tj.termekszerviz == 0 && ((beall?.ertek("elvitelszerviz") ?: "") != "1" || ((beall?.ertek("elvitelszerviz") ?: "") == "1" && tj.elviteles == 0))) {
                    if (aktszerviz != 0.0) {
                        if ((beall?.forditottszerviz ?: 0) == 0) {
                            // Plain mode: the charge is a percentage of the line total rounded
                            // first, e.g. 3 x 333.33 rounded to 999.99 at 10% gives 99.999, left
                            // unrounded here.
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            tj.szervizdijment = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else if ((beall?.forditottszerviz ?: 0) == 2 && egyebinfo_rat.aktivelvitel == 1) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            tj.szervizdijment = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else {
                            // Reverse mode: the charge is the rounded gross minus the rounded net,
                            // e.g. 1000 at 12% gives 1120 - 1000 = 120, so the line total stays
                            // consistent with rounding.
                            var teljesar_eredeti = Math.Round(tj.termekarmod * tj.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, MidpointRounding.AwayFromZero)
                            var jelenlegi = Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                            szervizdij_total += teljesar_eredeti - jelenlegi
                            tj.szervizdijment = teljesar_eredeti - jelenlegi
                        }
                    }
                }

                if (tj.termekarmod > 0 && tj.kapkedvez == 1) {
                    osszeg_total += Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                }
            }
            else if (tj.menu_id == tj.rendelesid) {
                var menuszervizdij = 0.0
                // The menu header line keeps no charge itself; its charge is spread over the
                // menu's items below.
                tj.szervizdijment = 0.0
                if (tj.termekarmod > 0 && tj.termekszerviz == 0 && ((beall?.ertek("elvitelszerviz")
                        ?: "") != "1" || ((beall?.ertek("elvitelszerviz")
                        ?: "") == "1" && tj.elviteles == 0))
                ) {
                    if (aktszerviz != 0.0) {
                        if ((beall?.forditottszerviz ?: 0) == 0) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            menuszervizdij = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else if ((beall?.forditottszerviz ?: 0) == 2 && egyebinfo_rat.aktivelvitel == 1) {
                            szervizdij_total += (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                            menuszervizdij = (Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero) * aktszerviz) / 100
                        } else {
                            var teljesar_eredeti = Math.Round(tj.termekarmod * tj.termekdarab * (1 + aktszerviz / 100), App.alappenzkerek, MidpointRounding.AwayFromZero)
                            var jelenlegi = Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                            szervizdij_total += teljesar_eredeti - jelenlegi
                            menuszervizdij = teljesar_eredeti - jelenlegi
                        }
                    }
                }
                if (tj.termekarmod > 0 && tj.kapkedvez == 1) {
                    osszeg_total += Math.Round(tj.termekarmod * tj.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                }

                //A menü szervizdíját szétosztja a menü tételei között
                for (l in menuarany.indices) {
                    if (menuarany[l].menuid == tj.menu_id) {
                        for (k in fizetgrid.termekek.indices) {
                            // The header itself is skipped, only the other lines of the same menu
                            // receive a share.
                            if (k != j) {
                                var tk = fizetgrid.termekek[k] as termekgridtyp_alap
                                if (tk.menu_id != null && tk.menu_id == tj.menu_id) {
                                    if (j == menuarany[l].utolsoelem) {
                                        // The last menu item takes whatever is left of the menu's
                                        // service charge, so the per-item shares add up exactly to
                                        // menuszervizdij; this share is rounded to 2 decimals, not
                                        // to App.alappenzkerek.
                                        tk.szervizdijment = Math.Round((menuszervizdij - menuarany[l].menuarelkoltve), 2)
                                    } else {
                                        // A zero-priced menu item is replaced by a tiny price so
                                        // it still gets a near-zero share instead of an exact
                                        // zero, which would leave it out of the later scan for
                                        // service-charged lines.
                                        val aktmenutetelar = if (tk.termekarmod == 0.0) 0.000001 else tk.termekarmod
                                        // Proportional share: a 1000 menu with 150 charge and a
                                        // 400 item gives 150 * 400 / 1000 = 60, rounded to the
                                        // app's money precision.
                                        val aktmenuszervizdij = Math.Round((menuszervizdij * aktmenutetelar) / menuarany[l].menuteljesar, App.alappenzkerek)
                                        // Running total of shares already handed out, read back
                                        // when the last menu item takes the remainder.
                                        menuarany[l].menuarelkoltve += aktmenuszervizdij
                                        tk.szervizdijment = aktmenuszervizdij
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        //A kerekítési eltérést az utolsó szervizdíjas tételre teszi
        if (szervizdij_total > 0) {
            // The total is rounded once; per-line shares were rounded separately, so their sum may
            // differ slightly from it.
            szervizdij_total = Math.Round(szervizdij_total, App.alappenzkerek, MidpointRounding.AwayFromZero)
            var szervizdijkiosztva = 0.0
            var utolsoszerviz = -1
            for (i in fizetgrid.termekek.indices) {
                // Every line with a non-zero charge counts, and the last such index receives any
                // rounding difference.
                if ((fizetgrid.termekek[i] as termekgridtyp_alap).szervizdijment != 0.0) {
                    utolsoszerviz = i
                    szervizdijkiosztva += (fizetgrid.termekek[i] as termekgridtyp_alap).szervizdijment
                }
            }
            //Ha eltérnek a számolt adatok
            if (szervizdijkiosztva != szervizdij_total) {
                // Only differences under 5 are treated as rounding and moved onto the last charged
                // line; larger gaps are left as they are.
                if (abs(szervizdij_total - szervizdijkiosztva) < 5.0) {
                    (fizetgrid.termekek[utolsoszerviz] as termekgridtyp_alap).szervizdijment += szervizdij_total - szervizdijkiosztva
                }
            }
        }

        var fejlec: Any = ""
        var fejlec2: Any = ""
        var szamlainfo: Any = ""
        var lablec: Any = ""
        // Default layout used when the location row is missing: first line holds one alignment
        // digit per header block, third line holds currency highlight flags.
        var szamlarendez = listOf<String>("2222", "16,16,16,16")
        var szamlalogo: Any = ""
        val DB = adatbazis.kapcsolat()

        for (i in afalist.indices) {
            // VAT names are looked up only for entries that lack one and have a non-zero id.
            if (afalist[i].afanev == null && afalist[i].afaid != 0L) {
                var sqll = "SELECT afa_nev FROM afa WHERE afaid =  ${afalist[i].afaid}"
                adatbazis.ExecuteReader(DB, sqll).use {
                    while (it.moveToNext()) {
                        afalist[i].afanev = App.ekezetconvert(adatbazis.mezo(it, "afa_nev"))
                    }
                }
            }
        }
        var sqll = "SELECT logo,  IFNULL(fejlec, '') as fejlec,  IFNULL(fejlec2, '') as fejlec2,  IFNULL(lablec, '') as lablec,  IFNULL(szamlainfo, '') as szamlainfo,  IFNULL(szamlarendez, '') as szamlarendez  FROM helyszin WHERE helyszinid = " + App.helyszin
        adatbazis.ExecuteReader(DB, sqll).use {
            if (it.moveToFirst()) {
                try {
                    // Logo read errors are swallowed so the receipt still prints without a logo.
                    szamlalogo = adatbazis.mezo(it, "logo")
                } catch(ex: Exception) {
                }

                val fejlec1 = adatbazis.mezo(it, "fejlec")
                val fejlec21 = adatbazis.mezo(it, "fejlec2")
                val szamlainfo1 = adatbazis.mezo(it, "szamlainfo")
                val lablec1 = adatbazis.mezo(it, "lablec")
                szamlarendez = (adatbazis.mezo(it, "szamlarendez")).split('\n')

                //Szoveg kicserelese
                if (fizetoeszkozok == null) {
                    fejlec = globals.szamlakepcsere(fejlec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    fejlec2 = globals.szamlakepcsere(fejlec21, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    szamlainfo = globals.szamlakepcsere(szamlainfo1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                    lablec = globals.szamlakepcsere(lablec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, null, null, 0, 0.0, DB)
                } else {
                    fejlec = globals.szamlakepcsere(fejlec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    fejlec2 = globals.szamlakepcsere(fejlec21, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    szamlainfo = globals.szamlakepcsere(szamlainfo1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                    lablec = globals.szamlakepcsere(lablec1, egyebinfo_rat.asztalnev, null, szamlakid, egyebinfo_rat.asztalrendelesid, szamlaosszeg, 0.0, 0, 0.0, DB)
                }
            }
        }
        val eladaspenznem = beall?.ertek("szamla_penznem") ?: ""
        var rsz_fizetoeszkozok: String = ""
        var sorveg = "\n"

        // The payment list is printed only when the setting is "1" and at least one payment
        // exists.
        if (eladaspenznem == "1" && (fizetoeszkozok?.any() ?: false)) {
            rsz_fizetoeszkozok = App.szava("Fizetve:") + "\n"
            for (i in fizetoeszkozok!!.indices) {
                val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '" + fizetoeszkozok[i].penznem + "'"
                adatbazis.ExecuteReader(DB, sqll).use {
                    if (it.moveToFirst()) {
                        val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                        val penzuj = globals.szamformaz(fizetoeszkozok[i].osszeg)
                        val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                        rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                    }
                }
            }
        }

        val eladasbor = beall?.ertek("szamla_bor") ?: ""
        if (eladasbor == "1" && (borravalo?.any() ?: false)) {
            // The same list is titled as tip when no change is due, otherwise as change.
            if (visszajaro == 0) {
                val busszs = "Borravaló:"
                rsz_fizetoeszkozok += App.szava(busszs) + "\n"
            } else {
                val busszs = "Visszajáró:"
                rsz_fizetoeszkozok += App.szava(busszs) + "\n"
            }

            for (i in borravalo!!.indices) {
                // Currency code 3 is converted with its rate to whole units, rounded half to even,
                // and shown under payment method '0'.
                if (borravalo[i].penznem == 3L) {
                    val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '0'"
                    adatbazis.ExecuteReader(DB, sqll).use {
                        if (it.moveToFirst()) {

                            val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                            val penzuj = globals.szamformaz(Math.Round(borravalo[i].osszeg * borravalo[i].arfolyam, 0, MidpointRounding.ToEven))
                            val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                            rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                        }
                    }
                } else {
                    val sqll = "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = '" + borravalo[i].penznem + "'"
                    adatbazis.ExecuteReader(DB, sqll).use {
                        if (it.moveToFirst()) {
                            val hosszunev = App.ekezetconvert(adatbazis.mezo(it, "hosszunev"))
                            val penzuj = globals.szamformaz(borravalo[i].osszeg)
                            val rovid = App.ekezetconvert(adatbazis.mezo(it, "rovidnev"))
                            rsz_fizetoeszkozok += "   " + hosszunev + ": " + penzuj + " " + rovid + sorveg
                        }
                    }
                }
            }
        }

        var borraosszeg = 0.0
        // The tip total is always converted by each entry's rate, regardless of whether the list
        // was printed.
        borravalo?.forEach {
            borraosszeg += (it.osszeg * it.arfolyam)
        }

        var ujparam = printparameters()
        ujparam.szervizdij_ertek = szervizdij_total
        ujparam.visszajaro = visszajaro
        ujparam.szamlaosszeg = szamlaosszeg
        ujparam.asztalrendelesid = egyebinfo_rat.asztalrendelesid
        ujparam.asztal_id = egyebinfo_rat.asztalid
        ujparam.fejlec = fejlec as String
        ujparam.repoharqrkod = ""
        ujparam.fejlec2 = fejlec2 as String
        ujparam.lablec = lablec as String
        ujparam.logo = szamlalogo as String
        ujparam.vanhotel = 0
        ujparam.hazhozszallitas = hazhozszallitas
        ujparam.borravalo = borraosszeg
        ujparam.fizetoeszkozok = rsz_fizetoeszkozok
        ujparam.szamlainfo = szamlainfo as String
        ujparam.kerekiteszosszeg = kerekites
        if (fejlec != "") {
            // Each of the first four characters of the first layout line sets one block's
            // alignment, and only '2' or '3' change it; a first line shorter than four characters
            // throws and the print is abandoned.
            if (szamlarendez[0][0] == '2') {
                ujparam.fejlecrendez = 2
            } else if (szamlarendez[0][0] == '3') {
                ujparam.fejlecrendez = 3
            }
        }
        if (fejlec2 != "") {
            if (szamlarendez[0][1] == '2') {
                ujparam.fejlec2rendez = 2
            } else if (szamlarendez[0][1] == '3') {
                ujparam.fejlec2rendez = 3
            }
        }
        if (szamlainfo != "") {
            if (szamlarendez[0][2] == '2') {
                ujparam.szamlainforendez = 2
            } else if (szamlarendez[0][2] == '3') {
                ujparam.szamlainforendez = 3
            }
        }
        if (lablec != "") {
            if (szamlarendez[0][3] == '2') {
                ujparam.lablecrendez = 2
            } else if (szamlarendez[0][3] == '3') {
                ujparam.lablecrendez = 3
            }
        }
        ujparam.jalvelia = ""
        ujparam.foodora_rsz_dij = 0.0
        ujparam.foodora_kedvezmeny = 0.0
        ujparam.margo = 0
        ujparam.eleje_sor_szam = 0
        ujparam.vege_sor_szam = 0
        ujparam.aktnyelv = 0
        ujparam.fizetgrid = fizetgrid
        ujparam.afalist = afalist
        ujparam.extraszoveg = ""
        ujparam.szervizszazalek = egyebinfo_rat.aktszerviz
        // Highlight flags are read only when a third layout line exists: "1" in the first field
        // highlights forint, in the second euro.
        if (szamlarendez.count() >= 3) {
            val penznemkiemel = szamlarendez[2].split(',')
            if (penznemkiemel.isNotEmpty() && penznemkiemel[0] == "1") {
                ujparam.forintkiemel = 2
            }

            if (penznemkiemel.count() > 1 && penznemkiemel[1] == "1") {
                ujparam.eurokiemel = 2
            }
        }
        priorcash.szamlanyomtato(ujparam)
        // Success is set only after the print call returns without throwing; any failure is logged
        // and the empty response is returned.
        valasz.siker = 1
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
    return valasz
}
