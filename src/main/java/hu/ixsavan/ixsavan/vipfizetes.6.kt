package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import hu.ixsavan.ixsavan.htmlszoveg.htmlfeldolgoz
import hu.ixsavan.ixsavan.konyhanyomtato.darabolas
import hu.ixsavan.ixsavan.konyhanyomtato.nyomtatas
import hu.ixsavan.ixsavan.konyhanyomtato.printertype
import hu.ixsavan.ixsavan.konyhanyomtato.stringtoprinterformat
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.modositokgridtype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import kotlin.math.max

// This file shows part of the class vipfizetes: the receipt printing routine, with the
// print-data holder it reads from. The members used here but declared in other parts:
//   private fun szamlarendez(mit: String): Int
//   private fun getB(): FruitBeallitas
//   private fun controlCode(vararg k: Int): String
//   private fun formatAmount(x: Double): String
//   private fun alignText(s: String, hossz: Int): String
//   private fun replacementText(owner: vipfizetes, n: nyomtatasadat, DB2: SQLiteDatabase, mezo: String): String
//   private fun alignmentCode(szamlarendez: List<String>, leftalign: String, centeralign: String, rightalign: String, hely: Int): String
//   private fun appendHighlightedRow(kar: Int, parama: StringBuilder, szoveg: String, ertek: String, k: Int)
//   class viptransdatavisszatype
class vipfizetes {

    private val ablak: FruitForm
    private val kerek: MidpointRounding
    private var viptranzakciok: MutableList<viptransdatavisszatype> = mutableListOf()

    private class nyomtatasadat(
        val afalist: MutableList<afabonttype>,
        val fizetendoosszeg: Double,
        val fizetendoosszeg_total: Double,
        val kerekites: Double
    )

    private fun szamlanyomtatas(n: nyomtatasadat) {
        try {
            var DB2: SQLiteDatabase = adatbazis.kapcsolat()
            var printer: printertype = printertype()

            var vannyomtato: Boolean = false
            adatbazis.ExecuteReader(
                DB2,
                "SELECT * FROM printer_gep_szamla JOIN printer ON printer_id = printerid WHERE gep_id = ?",
                App.gepid
            ).use { printerrs ->
                if (printerrs.moveToFirst()) {
                    vannyomtato = true

                    printer.karakterszam = adatbazis.mezo(printerrs, "karakterszam").toDoubleOrNull()?.toInt() ?: 0
                    printer.eleje_sor_szam = adatbazis.mezo(printerrs, "").toDoubleOrNull()?.toInt() ?: 0
                    printer.vege_sor_szam = adatbazis.mezo(printerrs, "").toDoubleOrNull()?.toInt() ?: 0
                    printer.tipus = adatbazis.mezo(printerrs, "tipus").toDoubleOrNull()?.toInt() ?: 0
                    printer.margo = adatbazis.mezo(printerrs, "margo").toDoubleOrNull()?.toInt() ?: 0
                    printer.printernev = adatbazis.mezo(printerrs, "printernev")

                    if (printer.tipus == 2) {
                        var iparray: List<String> = adatbazis.mezo(printerrs, "").split(*charArrayOf())
                        printer.ip = iparray[0]
                        printer.port = if (iparray.size == 1) 9100 else iparray[1].trim().toIntOrNull() ?: 9100
                    } else if (printer.tipus == 3) {
                        printer.ip = adatbazis.mezo(printerrs, "")
                    }
                }
            }

            // ha nincs nyomtató, akkor semmit sem nyomtatunk
            if (!vannyomtato) {
                return
            }

            if (printer.tipus != 2 && printer.tipus != 3 && printer.tipus != 4) {
                hiba(
                    "vipfizetes szamlanyomtatas: a(z) " + App.ekezetconvert(printer.printernev) + " Windows nyomtató, Androidról nem nyomtatható"
                )
                return
            }

            var s = ""

            var kodlap: String = controlCode(27, 116, 18)
            var logo: String = controlCode(28, 112, 1, 0)
            var kiemelt: String = controlCode(27, 33, 8)
            var dolt: String = controlCode(27, 33, 64)
            var sima: String = controlCode(27, 33, 0)

            var leftalign: String = controlCode(27, 97, 0)
            var centeralign: String = controlCode(27, 97, 1)
            var rightalign: String = controlCode(27, 97, 2)
            var vag: String = controlCode(29, 86, 1)
            var betu1: String = controlCode(29, 33, 0)
            var betu2: String = controlCode(29, 33, 17)

            var alapkerek: Int = App.alappenzkerek
            var penznem: String = App.alappenznem

            var kar: Int = printer.karakterszam
            var vonal: String = "-".repeat(max(0, kar)) + "\n"
            var menykezd: Int = (kar.toDouble() * 0.22).toInt()
            var arkezd: Int = (kar.toDouble() * 0.453).toInt()
            var afakezd: Int = (kar.toDouble() * 0.58).toInt()
            var nettokezd: Int = (kar.toDouble() * 0.31).toInt()

            var fejlec: String = replacementText(this, n, DB2, "fejlec")
            var fejlec2: String = replacementText(this, n, DB2, "fejlec2")
            var szamlainfo: String = replacementText(this, n, DB2, "szamlainfo")
            var lablec: String = replacementText(this, n, DB2, "lablec")
            var rendezes: List<String> = listOf("2222", "")

            adatbazis.ExecuteReader(
                DB2,
                "SELECT IFNULL(szamlarendez, '') as szamlarendez FROM helyszin WHERE helyszinid = ?",
                App.helyszin
            ).use { s2 ->
                if (s2.moveToFirst()) {
                    rendezes = adatbazis.mezo(s2, "szamlarendez").split(*charArrayOf())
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
                    alignmentCode(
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
                    alignmentCode(
                        rendezes,
                        leftalign,
                        centeralign,
                        rightalign,
                        1
                    ) + htmlfeldolgoz(fejlec2, kar)
                )
            }

            parama.append(leftalign)
            s = alignText(App.szava("Tétel"), menykezd) + App.szava("Menny.")
            s = alignText(s, arkezd + 1) + App.szava("")
            var osszegszo: String = App.szava("Összeg")
            s = alignText(s, kar - osszegszo.length)
            parama.append(kiemelt + s + osszegszo + sima + '\n' + vonal)

            for (v: viptransdatavisszatype in viptranzakciok) {
                var fizetendoosszeg_akt: Double = 0.0
                var aktszerviz: Double = v.szervizdij
                var szervizdij: Double = 0.0
                var kedvezmeny: Double = 0.0

                parama.append(kiemelt + betu1 + v.datum + '\n' + sima)

                for (t: termekgridtyp_alap in v.termekek) {
                    // a nulla árú, menühöz nem tartozó tételek csak a nullaforintos beállítással kerülnek a számlára
                    if (!(t.menu_id == null && getB().ertek("nullaforintos") != "1" && t.teljesarmod == 0.0)) {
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

                            if (t.termekarmod > 0) {
                                szervizdij += (Math.Round(t.termekarmod.times(t.termekdarab), kerek) * aktszerviz) / 100
                            }
                        }

                        // fejléce, név, menny, ár, érték
                        // névdarabolás
                        // mennyiség árlejjebb
                        if (fotetel) {
                            s = t.termeknev_teljes
                            for (ss: String in darabolas(s, kar)) {
                                parama.append(ss + '\n')
                            }
                        } else {
                            s = t.termeknev_teljes
                            for (ss: String in darabolas(s, kar - 3)) {
                                parama.append("   " + ss + '\n')
                            }
                        }

                        s = szoköz.repeat(max(0, menykezd))
                        if (fotetel) {
                            s += t.darab
                            s = alignText(s, if (t.teljesarmod >= 0) arkezd + 1 else arkezd)

                            s +=
                                formatAmount(Math.Round(t.teljesarmod, alapkerek + 2, kerek)) + penznem

                            var s1: String =
                                formatAmount(Math.Round(
                                    t.teljesarmod.times(t.termekdarab),
                                    alapkerek,
                                    kerek
                                )) + penznem
                            s = alignText(s, kar - s1.length)
                            parama.append((s + s1) + '\n')
                        } else {
                            s += formatAmount(Math.Round(t.termekdarab, 3)) + ""
                            parama.append(s + '\n')
                        }

                        if (t.modositok.size != 0) {
                            var parammod: StringBuilder = StringBuilder()
                            for (v2: modositokgridtype in t.modositok) {
                                if (v2.modosito_tipus == 1) {
                                    var modm_darab: Double = v2.modosito_darab.times(v2.modosito_mennyiseg)
                                    if (modm_darab > 0) {
                                        s =
                                            "+" + formatAmount(modm_darab) + szoköz + t.kiszerelesnev + szoköz + v2.modosito_nev + " (" + formatAmount(
                                                Math.Round(modm_darab.times(t.teljesarmod), alapkerek)
                                            ) + ")"
                                        for (ss: String in darabolas(s, kar - 3)) {
                                            parammod.append("   " + ss + '\n')
                                        }
                                    }
                                } else {
                                    if (v2.modosito_teljesar != 0.0) {
                                        s =
                                            v2.modosito_darab.toString() + "" + v2.modosito_nev + " (" + formatAmount(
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

                if (kedvezmeny > 0) {
                    fizetendoosszeg_akt -= kedvezmeny
                    parama.append(
                        App.szava("Kedvezmény") + (if (v.kedvezmeny_nev != "") (" (" + v.kedvezmeny_nev + ")") else "")
                            .toString() + '\n'
                    )
                    var s1: String = "-" + formatAmount(Math.Round(kedvezmeny, alapkerek)) + penznem
                    parama.append(
                        alignText(
                            alignText(
                                szoköz.repeat(max(0, menykezd)) + "",
                                arkezd
                            ) + s1,
                            kar - s1.length
                        ) + s1 + '\n'
                    )
                }

                if (szervizdij > 0) {
                    szervizdij = Math.Round(szervizdij, alapkerek)
                    fizetendoosszeg_akt += szervizdij
                    parama.append(getB().ertek("szernev") + "\n")
                    var s1: String = formatAmount(Math.Round(szervizdij, alapkerek)) + penznem
                    parama.append(
                        alignText(
                            alignText(
                                szoköz.repeat(max(0, menykezd)) + "",
                                arkezd + 1
                            ) + s1,
                            kar - s1.length
                        ) + s1 + '\n'
                    )
                }

                parama.append(vonal)

                var s1: String = formatAmount(Math.Round(fizetendoosszeg_akt, alapkerek)) + penznem
                parama.append(kiemelt + betu1 + alignText(App.szava("Összesen:"), kar - s1.length) + s1 + '\n' + '\n' + sima)
            }

            parama.append(vonal)

            if (getB().ertek("afabontasnyom") == "1") {
                s =
                    (" ".repeat(max(0, nettokezd))) + App.szava("Nettó")
                s = alignText(s, afakezd) + App.szava("")
                var bruttoszoveg: String = App.szava("Bruttó")
                s = alignText(s, kar - bruttoszoveg.length)
                parama.append(kiemelt + s + bruttoszoveg + sima + '\n' + vonal)

                var X2: Double = 0.0
                var Y2: Double = 0.0
                var Z2: Double = 0.0

                for (a: afabonttype in n.afalist) {
                    X2 = X2 + a.netto
                    Y2 = Y2 + a.brutto
                    Z2 = Z2 + a.afa

                    s = a.afanev ?: ""
                    s =
                        alignText(
                            alignText(s, nettokezd) + formatAmount(a.netto),
                            afakezd
                        ) + formatAmount(a.afa)
                    s = alignText(s, kar - formatAmount(a.brutto).length) + formatAmount(a.brutto)

                    parama.append(s + '\n')
                }

                parama.append(kiemelt)

                s =
                    alignText(
                        alignText(App.szava("Összesen"), nettokezd) + formatAmount(X2),
                        afakezd
                    ) + formatAmount(Z2)
                s = alignText(s, kar - formatAmount(Y2).length) + formatAmount(Y2)

                parama.append(s + '\n' + sima)

                parama.append(vonal)
            }

            var forintkiemel: Int = szamlarendez("forintkiemeles")
            var eurokiemel: Int = szamlarendez("eurokiemeles")

            if (n.kerekites != 0.0) {
                parama.append(sima + betu1)

                s = formatAmount(Math.Round(n.fizetendoosszeg_total - n.kerekites, alapkerek)) + penznem
                parama.append(alignText(App.szava("Összesen:"), kar - s.length) + s + '\n')

                s = formatAmount(Math.Round(n.kerekites, alapkerek)) + penznem
                parama.append(alignText(App.szava("Kerekítés:"), kar - s.length) + s + '\n')
            }

            parama.append(kiemelt + (if (forintkiemel == 1) betu2 else betu1))

            appendHighlightedRow(
                kar,
                parama,
                App.szava("Fizetendő:"),
                formatAmount(Math.Round(n.fizetendoosszeg_total, alapkerek)) + penznem,
                forintkiemel
            )

            var euroar: Double? = App.euroar
            if (euroar != null && euroar != 0.0) {
                parama.append(kiemelt + (if (eurokiemel == 1) betu2 else betu1))
                appendHighlightedRow(
                    kar,
                    parama,
                    App.szava(""),
                    formatAmount(Math.Round(n.fizetendoosszeg_total / euroar, 2)) + "",
                    eurokiemel
                )
            }

            parama.append(betu1)

            if (szamlainfo != "") {
                parama.append(
                    alignmentCode(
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
                    alignmentCode(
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
} // class vipfizetes
