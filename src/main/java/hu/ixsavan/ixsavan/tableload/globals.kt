/*
 * Builds the VAT breakdown of an order. afabontas groups product rows into gross totals per VAT
 * group, spreads each menu's price over its items and collects a service fee. get_afalist_uj then
 * names those groups, turns them into text and appends a courier fee line. Menu headers are
 * scanned first so that item rows can draw on running per-menu totals kept in menuarany. Net and
 * VAT amounts are derived from gross only at the very end. Any exception is logged through hiba
 * and returned as null.
 */
package hu.ixsavan.ixsavan.tableload

import android.database.sqlite.SQLiteDatabase

import hu.ixsavan.ixsavan.App
import hu.ixsavan.ixsavan.adatbazis
import kotlin.math.abs

object globals {

    fun szava(szo: String) : String {
        return App.szava(szo)
    }

    fun hiba (szoveg: String) {
        // Forwards to the application-wide hiba; both calculation methods send caught exceptions
        // here with the stack trace appended.
        hu.ixsavan.ixsavan.globals.hiba(szoveg)
    }

    /**
     * Rounds x to tizedes decimal places and asks for midpoints to go away from zero, e.g. 2.5 to
     * 3 at tizedes 0.
     */
    private fun kerek(x: Double, tizedes: Int): Double {
        return Math.Round(x, tizedes, MidpointRounding.AwayFromZero)
    }

    //visszaadja az aktuális rendelés összes ÁFÁjának listáját
    fun get_afalist_uj(DB2: SQLiteDatabase, termekek: List<termekgridtyp_alap>, aktszerviz: Double, szervizdij_total: Double?, tipus: Int, afabontass0: String, futardijbrutto : Double, szernev : String, szervizafaa : String, futardijmegnevezes : String, elvitelszerviz : String) : Pair<MutableList<afabonttype>, String>? {
        // Returns the list from afabontas together with its text form, or null when afabontas
        // fails or anything here throws. afabontass0 is the prefix text. Each entry becomes a line
        // "name~~net~vat~gross", and lines are joined by CRLF.
        try {
            var afabontass = afabontass0
            // Rounding precision comes from the global alappenzkerek, not from a parameter; a null
            // from afabontas, after its own logged failure, is passed on as null.
            val afavissza = afabontas(termekek, aktszerviz, szervizdij_total, tipus, alappenzkerek, szernev, szervizafaa, elvitelszerviz)
                ?: return null

            //AFA NEVEK feltöltése
            if (tipus == 0) {
                // With tipus 0 the groups are keyed by afaid, so each product VAT entry is named
                // from the afa table. Service entries (szervizdije 1) were already named in
                // afabontas and are skipped. If the query returns no row, afanev stays as it was.
                for (a in afavissza) {
                    if (a.szervizdije == 0) {
                        adatbazis.ExecuteReader(DB2, "SELECT afa_nev FROM afa WHERE afaid = ?", a.afaid).use { c->
                            while (c.moveToNext()) {
                                var nev : String = ""
                                // A missing column or a NULL value gives an empty base name, but
                                // the rate suffix is still appended; if several rows match, the
                                // last one wins.
                                var currentcolumnindex = c.getColumnIndex("afa_nev")
                                if(currentcolumnindex >= 0) {
                                    if (!c.isNull(currentcolumnindex)) {
                                        nev = c.getString(currentcolumnindex)
                                    }
                                }
                                a.afanev = App.ekezetconvert(nev) + " (" + Math.ToString(a.afa_ertek) + "%)"
                            }
                        }
                    }
                }
            }

            //Becsomagolás szöveges változóba
            for (a in afavissza) {
                // The separator goes before a line only when text already precedes it, so the
                // result never starts with CRLF, and a non-empty afabontass0 is followed by CRLF.
                if (afabontass != "") {
                    afabontass = afabontass + "\r\n"
                }
                // A null afanev is written as an empty name, leaving the line starting with "~~".
                afabontass += (if(a.afanev != null) a.afanev else "") + "~~" + Math.ToString(a.netto) + "~" + Math.ToString(a.afa) + "~" + Math.ToString(a.brutto)
            }

            //HOZZÁADJUK A FUTÁRDÍJAT ha KELL
            if(futardijbrutto != 0.0) {
                // A non-zero courier fee becomes its own entry, flagged szervizdije 2, at a fixed
                // 27% rate. It is added after the naming and text loops, so it is neither looked
                // up in the afa table nor grouped with products.
                val ujafa = afabonttype(szernev)
                ujafa.szervizdije = 2
                ujafa.afa_ertek = 27.0
                // Net is gross / 1.27 rounded to alappenzkerek places and VAT is the rest, e.g.
                // 1270 gives 1000 net and 270 VAT.
                val futardijnetto = Math.Round(futardijbrutto / 1.27, alappenzkerek)
                ujafa.afanev = futardijmegnevezes
                ujafa.brutto = futardijbrutto
                ujafa.netto = futardijnetto
                ujafa.afa = futardijbrutto - futardijnetto
                afavissza.add(ujafa)

                if (afabontass != "") {
                    afabontass += "\r\n"
                }
                // The stored afanev keeps futardijmegnevezes as passed, while the text line runs
                // it through ekezetconvert_vissza.
                afabontass += App.ekezetconvert_vissza(futardijmegnevezes) + "~~" + Math.ToString(futardijnetto) + "~" + Math.ToString(futardijbrutto - futardijnetto) + "~" + Math.ToString(futardijbrutto)
            }

            return Pair(afavissza, afabontass)
        } catch (ex : Exception) {
            hiba(ex.message + hu.ixsavan.ixsavan.globals.stacktrace(ex))
            return null
        }
    }

    /**
     * Aggregates product rows into gross amounts per VAT group, adds service fee entries and
     * finally fills net and VAT. With tipus 0, rows join a group by afaid plus rate; with tipus 1
     * by rate alone, named like "27%" with afaid 0. afalistmaistro sums the payable price
     * (termekarmod) and is returned. afalistmaistro_teljes_ar sums the full price (teljesarmod)
     * and serves only as a fallback base for splitting the service fee.
     */
    fun afabontas(termekek: List<termekgridtyp_alap>, aktszerviz: Double, szervizdij_total: Double?, tipus: Int, alappenzkerek: Int, szernev : String, szervizafaa : String, elvitelszerviz : String) : MutableList<afabonttype>? {
        try {
            var afalistmaistro_teljes_ar: java.util.ArrayList<afabonttype>
            var afalistmaistro : java.util.ArrayList<afabonttype>

            //menüradat lista
            val menuk = java.util.ArrayList<menuarany>()

            //AFALISTA
            afalistmaistro = java.util.ArrayList<afabonttype>()
            afalistmaistro_teljes_ar = java.util.ArrayList<afabonttype>()

            //MENÜ ADATOK TESZTELÉSE ÉS ADATOK ELTÁROLÁSA
            //OSSZEGEK KISZAMOLASA ES MENUDATOK FUZESE
            for (i1 in termekek.indices) {
                val t = termekek.get(i1)
                if (!(t.menu_id === null)) {
                    // First pass: every menu header (menu_id equal to its own rendelesid) gets a
                    // menuarany holding its rounded payable and full price, its quantity, the item
                    // count, the sum of the items' full prices and the index of its last item.
                    if (t.menu_id == t.rendelesid) {
                        val menuaran = menuarany()
                        menuaran.menu_id = t.menu_id!!
                        menuaran.menudarabszam = t.termekdarab
                        menuaran.menufizetendoosszeg = kerek(t.termekarmod, alappenzkerek)
                        menuaran.menuteljesar = kerek(t.teljesarmod, alappenzkerek)
                        for (j in termekek.indices) {
                            if (t.menu_id == termekek.get(j).menu_id) {
                                if (i1 == j) {
                                    // The header matches its own menu_id, so it is excluded from
                                    // the item count and sum.
                                    continue
                                }
                                menuaran.menutetelekszama += 1
                                menuaran.menutetelekosszege += termekek.get(j).teljesarmod
                                // Since j runs upward, utolsoelem ends as the highest item index;
                                // the second pass also runs upward and reaches that item last,
                                // which lets it take the rounding remainder.
                                menuaran.utolsoelem = j
                            }
                        }
                        menuk.add(menuaran)
                    }
                }
            }

            var szervizdjmaistro: Double = 0.0
            // A given szervizdij_total fixes the fee; only when it is null is the fee accumulated
            // from the rows below.
            if (szervizdij_total !== null) szervizdjmaistro = szervizdij_total else szervizdjmaistro = 0.0

            //VAN NULLÁS MENÜÜ?
            for (j in termekek.indices) {
                val t = termekek.get(j)
                // A header whose menu has no items is handled as an ordinary product so its price
                // is not lost. Headers with items contribute nothing themselves, because their
                // price is spread over their items.
                var nullasmenu = false
                if (t.menu_id !== null) {
                    if (t.menu_id == t.rendelesid) //MENÜ FEJLÉC: VAN-E TÉTELE A MENÜNEK?
                    {
                        for (m in menuk) {
                            if (m.menu_id == t.menu_id) {
                                if (m.menutetelekszama == 0) {
                                    nullasmenu = true
                                }
                            }
                        }
                    }
                }

                if (!nullasmenu) {
                    //MENÜTÉTEL ÁRÁNAK SZÉTOSZTÁSA, A MENÜ FEJLÉC KIMARAD
                    if (t.menu_id !== null) {
                        if (t.menu_id != t.rendelesid) {
                            // lastOrNull picks the most recent menuarany when several headers
                            // share a menu_id; an item with no matching header is skipped
                            // entirely.
                            var aktmenu =
                                menuk.lastOrNull() { it -> it.menu_id == t.menu_id }
                            if (aktmenu !== null) {
                                //HA UTOLSÓ TÉTEL, A MARADÉK A TELJES ÁR
                                var ar : Double = 0.0
                                var teljesar : Double = 0.0
                                // Full-price share: the last item gets what is left of
                                // menuteljesar. The others are scaled by menuteljesar over the
                                // items' full-price sum, or get an equal share if that sum is 0.
                                // All shares are rounded to whole units whatever alappenzkerek is,
                                // and if menuteljesar is 0 non-last items get 0.
                                if (aktmenu.utolsoelem == j) {
                                    teljesar = kerek(aktmenu.menuteljesar - aktmenu.eddigfelhasznalt_teljes, 0)
                                    aktmenu.eddigfelhasznalt_teljes += teljesar
                                } else {
                                    if (aktmenu.menutetelekosszege != 0.0 && aktmenu.menuteljesar != 0.0) { //A TELJES ÁRAK ARÁNYÁBAN SZOROZZUK
                                        val arany = abs(aktmenu.menuteljesar / aktmenu.menutetelekosszege)
                                        teljesar = kerek((t.teljesarmod * arany), 0)

                                        aktmenu.eddigfelhasznalt_teljes += teljesar
                                    } else {  //HA EGYIK ÖSSZEG NULLA NE SZORZUNK HANEM ÓSZTUNK
                                        if (aktmenu.menutetelekosszege == 0.0 && aktmenu.menuteljesar != 0.0 && aktmenu.menutetelekszama != 0) {
                                            teljesar = kerek(aktmenu.menuteljesar / aktmenu.menutetelekszama,0)

                                            aktmenu.eddigfelhasznalt_teljes += teljesar
                                        }
                                    }
                                }

                                var menuutolsoelem = false
                                if (aktmenu.utolsoelem == j) {
                                    menuutolsoelem = true
                                }

                                // The payable share follows the same rules with
                                // menufizetendoosszeg and eddigfelhasznalt. E.g. a 2700 menu whose
                                // items have full prices 1000 and 2000 gives ratio 0.9: the first
                                // item gets 900 and the last gets 2700 - 900 = 1800, so the shares
                                // add up exactly to the menu price.
                                if (menuutolsoelem) {
                                    //HA UTOLSÓ TÉTEL, AZ ÁR A (MENÜ FIZETENDŐÖSSZEGE-FELHASZNÁLT)
                                    ar = kerek(aktmenu.menufizetendoosszeg - aktmenu.eddigfelhasznalt, 0)

                                    aktmenu.eddigfelhasznalt += ar
                                } else {
                                    if (aktmenu.menutetelekosszege != 0.0 && aktmenu.menufizetendoosszeg != 0.0) { //A TELJES ÁRAK ARÁNYÁBAN SZOROZZUK
                                        val arany = abs(aktmenu.menufizetendoosszeg / aktmenu.menutetelekosszege)
                                        ar = kerek(t.teljesarmod * arany, 0)

                                        aktmenu.eddigfelhasznalt += ar
                                    } else {  //HA EGYIK ÖSSZEG NULLA NE SZORZUNK HANEM ÓSZTUNK
                                        if (aktmenu.menutetelekosszege == 0.0 && aktmenu.menufizetendoosszeg != 0.0 && aktmenu.menutetelekszama != 0) {
                                            ar = kerek(aktmenu.menufizetendoosszeg / aktmenu.menutetelekszama, 0)

                                            aktmenu.eddigfelhasznalt += ar
                                        }
                                    }
                                }

                                //SZERVIZDÍJ
                                val menudb = Math.Round(aktmenu.menudarabszam, 3)

                                // Fee accrues only for positive shares, only when no total was
                                // given, and not for takeaway rows when elvitelszerviz is "1".
                                // E.g. share 900, menu quantity 2 and aktszerviz 10 add 1800 * 10
                                // / 100 = 180.
                                if (ar > 0 && !((elvitelszerviz == "1") && (t.elviteles != 0)) && szervizdij_total === null) {
                                    szervizdjmaistro += kerek(ar * menudb, alappenzkerek) * aktszerviz / 100
                                }

                                var megvan = false
                                for (a in afalistmaistro) {
                                    // Menu items join groups regardless of drs, unlike plain rows
                                    // below; the loop has no break, so every matching group is
                                    // increased.
                                    if (((a.afaid == t.afaid && a.afa_ertek == t.afa_ertek && a.szervizdije == 0) && (tipus == 0)) || ((a.afa_ertek == t.afa_ertek && a.szervizdije == 0) && (tipus == 1))) {
                                        megvan = true
                                        a.brutto += kerek(ar * menudb, alappenzkerek)
                                    }
                                }

                                for (a in afalistmaistro_teljes_ar) {
                                    if (((a.afaid == t.afaid && a.afa_ertek == t.afa_ertek && a.szervizdije == 0) && (tipus == 0)) || ((a.afa_ertek == t.afa_ertek && a.szervizdije == 0) && (tipus == 1))) {
                                        a.brutto += kerek(teljesar * menudb, alappenzkerek)
                                    }
                                }

                                // Both new entries are created only when the payable list had no
                                // match, and each is left out if its gross is 0.
                                if (!megvan) {
                                    var uj: afabonttype = afabonttype(szernev)
                                    uj.szervizdije = 0
                                    uj.brutto = kerek(ar * menudb, alappenzkerek)
                                    uj.afa_ertek = t.afa_ertek

                                    if (tipus == 0) {
                                        uj.afaid = t.afaid
                                    } else if (tipus == 1) {
                                        uj.afanev = Math.ToString(uj.afa_ertek) + "%"
                                        uj.afaid = 0
                                    }
                                    if (uj.brutto != 0.0) {
                                        afalistmaistro.add(uj)
                                    }

                                    uj = afabonttype(szernev)
                                    uj.szervizdije = 0
                                    uj.brutto = kerek(teljesar * menudb, alappenzkerek)
                                    uj.afa_ertek = t.afa_ertek
                                    uj.afaid = t.afaid

                                    var NullazzukeGoy = false
                                    if (uj.brutto == 0.0) {
                                        NullazzukeGoy = true
                                    }

                                    if(!NullazzukeGoy) {
                                        afalistmaistro_teljes_ar.add(uj)
                                    }
                                }
                            }
                        }
                        // Every menu row that reaches here, whether an item or a header with
                        // items, stops, so it never reaches the plain product handling.
                        continue
                    }
                }

                //NEM MENÜTÉTEL VAGY TÉTEL NÉLKÜLI MENÜ
                //SZERVIZDÍJ
                if ((t.termekarmod > 0) && (t.termekszerviz == 0) && (szervizdij_total === null) && !((elvitelszerviz == "1") && (t.elviteles != 0))) {
                    szervizdjmaistro += kerek(t.termekarmod * t.termekdarab, alappenzkerek) * aktszerviz / 100
                }

                var megvan = false
                for (a in afalistmaistro) {
                    // Here drse must also equal drs, so rows with different drs never share a
                    // group; new entries below copy drs into drse.
                    if (((a.afaid == t.afaid && a.afa_ertek == t.afa_ertek && a.szervizdije == 0 && a.drse == t.drs) && (tipus == 0)) || ((a.afa_ertek == t.afa_ertek && a.szervizdije == 0 && a.drse == t.drs) && (tipus == 1))) {
                        megvan = true
                        a.brutto += kerek(t.termekarmod * t.termekdarab, alappenzkerek)
                    }
                }

                for (a in afalistmaistro_teljes_ar) {
                    if (((a.afaid == t.afaid && a.afa_ertek == t.afa_ertek && a.szervizdije == 0 && a.drse == t.drs) && (tipus == 0)) || ((a.afa_ertek == t.afa_ertek && a.szervizdije == 0 && a.drse == t.drs) && (tipus == 1))) {
                        a.brutto += kerek(t.teljesarmod * t.termekdarab, alappenzkerek)
                    }
                }

                if (!megvan) {
                    var uj: afabonttype = afabonttype(szernev)
                    uj.szervizdije = 0
                    uj.brutto = kerek(t.termekarmod * t.termekdarab, alappenzkerek)
                    uj.afa_ertek = t.afa_ertek
                    uj.drse = t.drs

                    if (tipus == 0) {
                        uj.afaid = t.afaid
                    } else if (tipus == 1) {
                        uj.afanev = Math.ToString(uj.afa_ertek) + "%"
                        uj.afaid = 0
                    }
                    if (uj.brutto != 0.0) {
                        afalistmaistro.add(uj)
                    }

                    uj = afabonttype(szernev)
                    uj.szervizdije = 0
                    uj.brutto = kerek(t.teljesarmod * t.termekdarab, alappenzkerek)
                    uj.afa_ertek = t.afa_ertek
                    uj.drse = t.drs
                    uj.afaid = t.afaid

                    var NullazzukeGoy = false
                    if (uj.brutto == 0.0) {
                        NullazzukeGoy = true
                    }

                    if(!NullazzukeGoy) {
                        afalistmaistro_teljes_ar.add(uj)
                    }
                }
            }

            //SZERVIZDIJ HOZZAADASA
            if(szervizafaa != "0") {
                // With a fixed service VAT rate (szervizafaa not "0"), the whole accumulated fee
                // becomes one entry at that rate. A decimal comma is accepted, an unparsable value
                // becomes 0%, and the fee is added unrounded.
                if (szervizdjmaistro > 0) {
                    val szervizafa : Double = (szervizafaa.replace(',', '.')).toDoubleOrNull() ?: 0.0

                    val uj : afabonttype = afabonttype(szernev)
                    uj.szervizdije = 1
                    uj.afanev = szernev + " (" + Math.ToString(szervizafa) + "%)"
                    uj.afa_ertek = szervizafa
                    uj.brutto = szervizdjmaistro
                    afalistmaistro.add(uj)
                }
            } else {
                //SZERVIZDÍJ ÁFÁINAK FELOSZTÁSA
                val afaszervmaistro: java.util.ArrayList<afabonttype> = java.util.ArrayList<afabonttype>()
                // Otherwise the fee is split by product VAT rate; per-row szervizdijment values
                // take precedence, and their rounded sum is the total.
                val szervizdijuj_total :Double = kerek((termekek.sumOf { it.szervizdijment.toDouble()}), alappenzkerek)

                if(szervizdijuj_total != 0.0) {
                    //ÁFA SZÁMOLÁS

                    //GYŰJTSÜK MEG ELŐSZÖR A TERMÉKEK ÉS SZERVIZDÍJ ADATAIT!
                    for (t in termekek) {
                        if (!(t.szervizdijment == 0.0)) {
                            var megvan = false
                            for (a in afaszervmaistro) {
                                // Service fee groups are keyed by rate alone, whatever tipus and
                                // afaid are.
                                if (a.afa_ertek == t.afa_ertek) {
                                    megvan = true

                                    a.brutto += t.szervizdijment
                                }
                            }

                            if (!megvan) {
                                //ADJUK IS HOZZÁ
                                val uj: afabonttype = afabonttype(szernev)
                                uj.afa_ertek = t.afa_ertek
                                uj.brutto = t.szervizdijment
                                afaszervmaistro.add(uj)
                            }
                        }
                    }

                    var szervizdijuj_totalment = szervizdijuj_total

                    //FELOSZTÁS TERMÉK ÁFA ALAPJÁN, AZ UTOLSÓ KAPJA A MARADÉKOT
                    for (j in 0..afaszervmaistro.count() - 1) {
                        val uj: afabonttype = afabonttype(szernev)
                        uj.afa_ertek = afaszervmaistro.get(j).afa_ertek
                        uj.afanev = szernev + " (" + Math.ToString(uj.afa_ertek) + "%)"
                        uj.szervizdije = 1

                        // Each group except the last gets its rounded sum, and the last gets what
                        // remains of the rounded total, so the entries add up to it. E.g. groups
                        // of 100 and 200.5 at 0 places give a total of 301, split as 100 and 201.
                        if (j != (afaszervmaistro.count() - 1)) {
                            uj.brutto = kerek((afaszervmaistro.get(j).brutto), alappenzkerek)
                            szervizdijuj_totalment -= uj.brutto
                        } else {
                            uj.brutto = szervizdijuj_totalment
                        }

                        afalistmaistro.add(uj)
                    }
                }
                //SZERVIZDÍJ VéGE
                else if(szervizdjmaistro > 0) //HA CSAK AZ "ELŐZETES" SZERVIZDÍJ VAN MEG
                {
                    // Fallback when no row carries szervizdijment: the accumulated fee is rounded
                    // and shared in proportion to product gross per rate.
                    szervizdjmaistro = kerek(szervizdjmaistro, alappenzkerek)

                    var forras : ArrayList<afabonttype>? = null
                    // The payable list is the base if any of its entries is positive; otherwise
                    // the full-price list is used if it has entries.
                    if(afalistmaistro.any{it.brutto > 0.0}) { //CSAK POZITÍV BRUTTÓK
                        forras = afalistmaistro
                    } else if(afalistmaistro_teljes_ar.isNotEmpty()) {
                        forras = afalistmaistro_teljes_ar
                    }

                    if(forras !== null) {
                        var maistroteljesosszeg: Double = 0.0

                        forras.forEach {
                            // Only positive entries with drse 0 count toward the per-rate groups
                            // and the divisor maistroteljesosszeg.
                            if(it.brutto > 0.0 && it.drse == 0) {
                                maistroteljesosszeg += it.brutto

                                //HOZZÁADÁS TERMÉK ÁFA ALAPJÁN
                                var megvan = false
                                for (a in afaszervmaistro) {
                                    if (a.afa_ertek == it.afa_ertek) {
                                        megvan = true

                                        a.brutto += it.brutto
                                        break
                                    }
                                }

                                if(!megvan) {
                                    //FELVESZÜNK ÚJ ÁFABONTÁST
                                    val uj: afabonttype = afabonttype(szernev)
                                    uj.afa_ertek = it.afa_ertek
                                    uj.brutto = it.brutto
                                    afaszervmaistro.add(uj)
                                }
                            }
                        }

                        var eddigiosszeg : Double = 0.0
                        for (j in 0..afaszervmaistro.count() - 1) {
                            val uj: afabonttype = afabonttype(szernev)
                            uj.szervizdije = 1
                            uj.afa_ertek = afaszervmaistro.get(j).afa_ertek
                            uj.afanev = szernev + " (" + Math.ToString(uj.afa_ertek) + "%)"

                            if(j != (afaszervmaistro.count() - 1)) {
                                // Each rate except the last gets fee * group / base rounded to
                                // alappenzkerek places, and the last takes the remainder. E.g. a
                                // fee of 100 with a 27% group of 2000 and a 5% group of 1000 at 0
                                // places gives 67 and 33. With no qualifying entries nothing is
                                // added.
                                uj.brutto = Math.Round(afaszervmaistro.get(j).brutto * szervizdjmaistro / maistroteljesosszeg, alappenzkerek)
                                eddigiosszeg += uj.brutto
                            } else //UTOLSÓ KAPJA A MARADÉKOT
                            {
                                uj.brutto = szervizdjmaistro - eddigiosszeg
                            }

                            afalistmaistro.add(uj)
                        }
                    }
                }
            }

            //AFÁK KIKALKULÁLÁSA!!!
            for (a in afalistmaistro) {
                // Gross is treated as VAT-inclusive: net = gross / (1 + rate / 100) rounded to
                // alappenzkerek places, and VAT = gross - net, e.g. 1270 at 27% gives 1000 and
                // 270. This covers the service entries too, which hold only gross until here.
                a.netto = kerek(a.brutto / (1 + a.afa_ertek / 100), alappenzkerek)
                a.afa = a.brutto - a.netto
            }

            return afalistmaistro

        } catch (hiha : java.lang.Exception) {
            hiba(hiha.message + hu.ixsavan.ixsavan.globals.stacktrace(hiha))
            return null
        }
    }

    @JvmField
    var alapbontas : Int = 2
    /**
     * Read from App on every access rather than cached, so a change there applies to the next
     * calculation. It is the decimal count for all money rounding above except the whole-unit menu
     * shares.
     */
    val alappenzkerek : Int
        get()  {
            return App.alappenzkerek
        }

    /**
     * Also read from App on each access.
     */
    val alappenznem : String
        get()  {
            return App.alappenznem
        }
}
