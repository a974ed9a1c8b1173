/*
 * Closes a paid order after the payment screen returns. It copies the chosen payment lines, sets
 * aside the amount discount and trims any overpayment into tip or change lines. A worker thread
 * then runs the card payment, the invoice, the fiscal receipt and `lezaras`. `lezaras` writes
 * every closing row in one transaction and advances the counters in `globals.forgalommezok` only
 * after it commits. The flags fizetesfolyamatban and nyomtatasfolyamatban are raised before the
 * thread starts and cleared on the UI thread afterwards. Smaller callbacks close, reload or
 * refresh the order after pre-receipts, after the payment screen closes and after the last-invoice
 * storno.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap

// What the payment screen (fizetes) calls back on the order screen.

private const val syncfelsql = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

// Fizetés lezárása: bankkártya, számla, rendelés zárása az adatbázisban, nyugta, szinkron.
fun termekfelutes.simafizet_vege(ff: fizetes) {
    // When szobaterheles handles the payment and returns true, none of the closing below runs.
    if (szobaterheles(ff)) return
    val b = App.beallitasok ?: FruitBeallitas()
    // Az összegszerű kedvezmény (-1000000) nem fizetés; a nulla értékű sorok kimaradnak.
    val fizetoeszkozok = ArrayList<fizetestype>()
    // Sum of all discount lines; it is subtracted from the bill, so a payable of 10000 with a 1000
    // discount and no rounding gives szamlaosszeg 9000.
    var osszegkedvezmeny = 0.0
    // Másolatok, hogy a képernyő sorai sikertelen fizetés után változatlanok maradjanak.
    fun masol(fz: fizetestype) = fizetestype().apply {
        penznem = fz.penznem; arfolyam = fz.arfolyam; osszeg = fz.osszeg; alappenznem = fz.alappenznem
        hosszunev = fz.hosszunev; rovidnev = fz.rovidnev; fpatkuld = fz.fpatkuld
    }
    for (fz in ff.fizeteslist) {
        if (fz.penznem == -1000000L) osszegkedvezmeny += fz.osszeg
        else fizetoeszkozok.add(masol(fz))
    }
    // Following the note above, this drops zero-value lines. It runs again after trimming because
    // a line the surplus fully consumes ends with osszeg 0.
    fizetoeszkozok.removeAll(SimafizetVegeLambda)
    val kerekitesosszeg = ff.kerekitesvissza
    val szamlaosszeg = Math.Round(ff.fizetendoosszeg + kerekitesosszeg - osszegkedvezmeny, App.alappenzkerek)
    val visszajaro = if (ff.visszajaroaktiv) 1 else 0
    // A befizetett többlet a sorok végéről jön le: borravaló módban borravaló sor lesz belőle
    // (ugyanazzal a fizetőeszközzel), visszajáró módban visszaadott pénz.
    val borravalo = ArrayList<fizetestype>()
    // Each line is converted to the base currency (arfolyam × osszeg, rounded) before summing. A
    // 9000 bill paid with 10000 cash at rate 1 leaves a surplus of 1000.
    var tobblet = Math.Round(fizetoeszkozok.sumOf { Math.Round(it.arfolyam * it.osszeg, App.alappenzkerek) } - szamlaosszeg, App.alappenzkerek)
    // Walking the list backwards takes the surplus from the most recently entered payment lines
    // first.
    for (fz in fizetoeszkozok.reversed()) {
        if (tobblet <= 0.0) break
        val ertek = Math.Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
        if (ertek <= 0.0) continue
        val le = minOf(ertek, tobblet)
        // A whole line keeps its exact amount. A partial cut is converted back to the line's
        // currency at 2 decimals: 20 EUR at rate 400 is 8000, a 1000 surplus takes 2.5 EUR and
        // leaves 17.5.
        val leosszeg = if (le == ertek) fz.osszeg else Math.Round(le / fz.arfolyam, 2)
        tobblet -= le
        // Tip lines are created only when change is off. With change on, the surplus simply leaves
        // the payment lines as cash handed back.
        if (visszajaro == 0) borravalo.add(masol(fz).apply { osszeg = leosszeg })
        fz.osszeg -= leosszeg
    }
    fizetoeszkozok.removeAll(SimafizetVegeLambda)
    // Részfizetésnél a kifizetett tételek új asztalrendelésre kerülnek, a többi nyitva marad.
    val resz = ff.reszfizetes == 1
    var grid: List<termekgridtyp_alap> = ff.fizetgrid
    if (osszegkedvezmeny > 0) {
        // The discount is spread over cloned items so the screen's own grid stays unchanged if
        // closing fails.
        grid = ff.fizetgrid.map { it.Clone() }
        ff.osszegkedvezmenyelosztas(grid, osszegkedvezmeny)
    }
    val afalist = ff.afalist.toList()
    // Service fee is the gross total of the VAT rows flagged szervizdije == 1.
    val szervizdij = afalist.filter { it.szervizdije == 1 }.sumOf { it.brutto }
    val akny = ff.szamlanyelv()
    // végösszeg sorai (összeg|megnevezés) a fizetési képernyő fizetendő soraiból
    val vegossz = ff.fizetendolist.joinToString("\r\n") { App.ekezetconvert_vissza(it.fizetendoosszeg) + "|" + App.ekezetconvert_vissza(it.fizetendonev) }
    // Table name captured on the UI thread before the worker reads it.
    val asztalnev0 = asztalnev
    fizetesfolyamatban = true
    nyomtatasfolyamatban = true
    Thread({
        // Becomes true only once lezaras returns an invoice id; the final UI block uses it to
        // decide between keeping the screen open and closing.
        var kesz = false
        // Starts as the current table order; a partial payment replaces it with the split-off
        // order.
        var zarid = asztalrendelesid
        try {
            val DB = adatbazis.kapcsolat()
            // Bankkártyás fizetés: 1-es fizetőeszköz, vagy Teya mellett a kártyára küldendő (fpatkuld) eszköz.
            val teya = b.ertek("saltpayvisa") == "2"
            var van_visa_fizetes = 0.0
            for (fz in fizetoeszkozok) {
                if (fz.penznem == 1L) { van_visa_fizetes += fz.osszeg; continue }
                // Cash-like currency 0 is skipped, and so is everything else when Teya is off.
                // With Teya on, each other currency's fpatkuld is read from fizetoeszkoz.
                if (fz.penznem == 0L || !teya) continue
                val fpatkuld = adatbazis.ExecuteScalar(DB, "SELECT IFNULL(fpatkuld, 0) FROM fizetoeszkoz WHERE fizetoeszkozid = ?", fz.penznem)?.toDoubleOrNull()?.toInt() ?: 0
                // Marking both the payment line and its tip lines makes lezaras store the card
                // transaction number for them.
                if (fpatkuld == 1) { fz.fpatkuld = 1; borravalo.filter { it.penznem == fz.penznem }.forEach { it.fpatkuld = 1 }; van_visa_fizetes += fz.osszeg }
            }
            // Default response used when no terminal payment runs; lezaras reads FPtran, HPtran
            // and fizvalassz from whichever response ends up here.
            var kartya = fizetesmodok.fizetesvalasz()
            if (b.pos_csatlakoztatva && teya && van_visa_fizetes > 0.0) {
                kartya = fizetesmodok.teyav2fizet(van_visa_fizetes, fizetoeszkozok, borravalo, this, "", "", null, visszajaro)
                // A failed card payment leaves kesz false, so the finally block sets
                // sikeresfizetes to 0 and the payment screen stays open.
                if (kartya.siker == 0) return@Thread
            }
            // A null from reszelonyugtaasztal aborts the close in the same way as a failed card
            // payment.
            if (resz) zarid = ff.reszelonyugtaasztal(DB, null) ?: return@Thread
            val gridcsoport = termekgridtype_alap()
            gridcsoport.termekek.addAll(grid)
            // The finally at the end detaches gridcsoport.korchangefigyelo from every item's
            // korchange, whether or not closing succeeds.
            try {
                // Számla a számlázz.hu-n, ha van kulcs és vevő adat
                var priortranszam = ""
                // A non-empty PriorTran from the invoice skips the fiscal receipt below.
                if (szamlazz.kell()) priortranszam = szamlazz.kiallitas(this, zarid, gridcsoport, szamlaosszeg, fizetoeszkozok, borravalo, afalist, 0.0, "").PriorTran
                // Nyugta a pénztárgépen, mint asztalfeltolt zárásánál (nulla összeg csak a 11-es típuson). Hibánál "Mégsem"
                // után a számla gép nélkül zárul: a hibanapló erre az asztalra szól (fruitlogtype: App.termekform), és a
                // munkanap zárása üti be (priorcash.maradekkiutes).
                val penztartipus = b.ertek("penztartipus")
                // A receipt is printed only with no invoice transaction, a supported till type and
                // a configured port. The amount must also be non-zero, unless the type is 11.
                if (priortranszam == "" && penztartipus in setOf("3", "6", "11", "14", "15") && b.ertek("vonalkodpenztarport") != "" && (szamlaosszeg != 0.0 || penztartipus == "11")) {
                    // Next invoice number as counter + 1; lezaras assigns the same number at
                    // commit if the counter is unchanged.
                    val kovszamla = (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1
                    // Retries while the sale fails and the response asks for a retry (ujra
                    // non-zero). A failure with ujra 0 leaves priortranszam empty and closing
                    // continues.
                    do {
                        // Types 14 and 15 go through epriorcash; the last argument is 0 for type
                        // 15 and 1 for type 14.
                        val prvalasz = if (penztartipus in setOf("14", "15")) epriorcash.eladas(gridcsoport, fizetoeszkozok, afalist, szamlaosszeg, null, kerekitesosszeg, 0.0, asztalnev0, 0, borravalo, 0.0, null, visszajaro, kovszamla, null, if (penztartipus == "15") 0 else 1)
                            else priorcash.eladas(gridcsoport, fizetoeszkozok, afalist, szamlaosszeg, null, kerekitesosszeg, 0.0, asztalnev0, 0, borravalo, 0.0, null, visszajaro, kovszamla, null)
                        if (prvalasz.siker == 1) priortranszam = prvalasz.transzam
                    } while (prvalasz.siker != 1 && prvalasz.ujra != 0)
                }
                // A null return means the transaction rolled back; kesz stays false.
                val szamlakid = lezaras(DB, zarid, resz, grid, fizetoeszkozok, borravalo, szamlaosszeg, kerekitesosszeg, osszegkedvezmeny, szervizdij, vegossz, priortranszam, kartya) ?: return@Thread
                kesz = true
                // VIP számlára fizetett rész: kiegyenlítendő VIP tranzakció, a felhőben az egyenlegből levonva
                for (fz in fizetoeszkozok) if (fz.penznem == 2L && vip_id > 0) App.tranzakcioinsert(tranzakcioinserttype().apply {
                    ugyfel_id = vip_id; asztalrendeles_id = zarid; osszeg = -fz.osszeg; vt_penznem = 2; tranzakcio_tipus = 3; kiegyenlitendo = 1 }, DB)
                termekfelutes.megmaradtutolsoasztalrendelesid = zarid
                try {
                    // Print errors are only logged. kesz is already true, so the order still
                    // closes even if printing fails.
                    szamlanyomtatas(this, zarid, szamlakid, DB, afalist, grid, "", "", kerekitesosszeg, aktszerviz, borravalo.sumOf { Math.Round(it.osszeg * it.arfolyam, App.alappenzkerek) }, 0, akny, 0,
                        fizetoeszkozok, szamlaosszeg, fizetoeszkozok.filter { it.penznem == 2L }.sumOf { it.osszeg }, 0.0, visszajaro, szervizdij, null, asztal_id, asztalnev0, viptipus, 0)
                } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            } finally {
                gridcsoport.termekek.forEach { it.korchange.remove(gridcsoport.korchangefigyelo) }
            }
            // Syncs at once after a successful close or an early return from the inner try.
            App.szinkronszerv?.szinkronazonnal()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        } finally {
            // The UI flags and screen changes are touched only on the UI thread, and this block
            // runs on every exit path of the worker.
            runOnUiThread {
                fizetesfolyamatban = false
                nyomtatasfolyamatban = false
                // Sikertelen zárásnál a fizetési képernyő nyitva marad.
                if (!kesz) ff.sikeresfizetes = 0
                else {
                    fizetesform = null
                    // Részfizetés után a maradék tételek újratöltése, különben a rendelés bezárása.
                    if (resz) asztalfeltolt() else bezar()
                }
            }
        }
    }, "simafizet_vege").start()
}

// A rendelés (vagy részfizetésnél a leválasztott rész) zárása egy tranzakcióban, az asztalfeltolt
// zárásával egyező sorokkal. Visszaadja az új számla azonosítóját, hibánál null.
private fun termekfelutes.lezaras(DB: android.database.sqlite.SQLiteDatabase, zarid: Long, resz: Boolean, grid: List<termekgridtyp_alap>,
                                  fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>, szamlaosszeg: Double,
                                  kerekitesosszeg: Double, osszegkedvezmeny: Double, szervizdij: Double, vegossz: String, priortranszam: String,
                                  kartya: fizetesmodok.fizetesvalasz): Long? {
    // Without the counter holder no transaction is opened and no invoice is made.
    val fm = globals.forgalommezok ?: return null
    val b = App.beallitasok ?: FruitBeallitas()
    val kerek = MidpointRounding.AwayFromZero
    // Holds the last SQL text so the error log at the end shows which statement failed.
    var sqll = ""
    // Every write below commits together; endTransaction in finally rolls back unless
    // setTransactionSuccessful was reached.
    DB.beginTransaction()
    try {
        val kdsvan = b.kdskibe == 1 && b.ertek("kds") != ""
        // Product ids from the KDS printer template, split on commas. Listed products get
        // kds_kiadva NULL, all others get 1.
        val kdstermekek = if (kdsvan) adatbazis.ExecuteScalar(DB, "SELECT termek_id FROM printer_sablon WHERE printersablonid = ?", b.ertek("kds"))?.split(',') ?: listOf() else listOf()
        val menuarany = globals.getmenuarany(grid)
        val szamlakep = StringBuilder()
        var kedvezmeny = 0.0
        for (tt in grid) {
            var fizettetarMod = tt.termekarmod
            var menu_db: Double? = null
            // Menu child lines (menu_id set and not their own id) get a share of the main menu
            // price. With fomenuar 3000, menuteljesar 4000 and an item at 2000, the share is 1500.
            if (tt.menu_id != null && tt.menu_id != tt.rendelesid) {
                val aktmenuar = if (tt.termekarmod == 0.0) 0.000001 else tt.termekarmod
                val m = menuarany.find { it.menuid == tt.menu_id }
                if (m != null) {
                    menu_db = m.fomenudarab
                    // The last element of the menu takes the remainder, so rounded shares always
                    // sum exactly to fomenuar.
                    if (grid.indexOf(tt) == m.utolsoelem) fizettetarMod = m.fomenuar - m.menuarelkoltve
                    else {
                        val aktmenutetelar = Math.Round(m.fomenuar * aktmenuar / m.menuteljesar, App.alappenzkerek)
                        m.menuarelkoltve += aktmenutetelar
                        fizettetarMod = aktmenutetelar
                    }
                }
            }
            val kds_kiadva: Int? = if (kdsvan && tt.termekid.toString() in kdstermekek) null else 1
            // With an empty tarifa only fizetett_ar is set. Otherwise termek_ar is overwritten
            // with teljesar too, and storno_id IS NULL keeps voided lines out either way.
            if (tt.tarifa == "") {
                sqll = "UPDATE rendeles SET $syncfelsql, fizetve = 1000, fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id IS NULL AND rendelesid = ?"
                adatbazis.ExecuteNonQuery(DB, sqll, fizettetarMod, kds_kiadva, menu_db, tt.rendelesid)
            } else {
                sqll = "UPDATE rendeles SET $syncfelsql, fizetve = 1000, termek_ar = ?, fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id IS NULL AND rendelesid = ?"
                adatbazis.ExecuteNonQuery(DB, sqll, tt.teljesar, fizettetarMod, kds_kiadva, menu_db, tt.rendelesid)
            }
            // számlakép sorai, ahogy az asztalfeltolt írja
            if (tt.menu_id == null || tt.menu_id == tt.rendelesid) kedvezmeny += Math.Round(tt.teljesarmod * tt.termekdarab, App.alappenzkerek, kerek) - Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, kerek)
            // Zero-priced lines reach the invoice image only when the nullaforintos setting is
            // "1".
            if (b.ertek("nullaforintos") == "1" || tt.teljesarmod != 0.0) {
                // Row layout is menu_id~quantity x~100~unit price~name and packaging; the modifier
                // rows below leave the price field empty.
                szamlakep.append("${tt.menu_id ?: ""}~${Math.ToString(tt.termekdarab)}x~100~${Math.ToString(tt.teljesarmod)}~${App.ekezetconvert_vissza(tt.termeknev)} ${App.ekezetconvert_vissza(tt.kiszerelesnev)}\r\n")
                for (m in tt.modositok) {
                    if (m.modosito_tipus == 1) {
                        val modm = m.modosito_darab * m.modosito_mennyiseg
                        // Quantity modifiers show quantity × darab and their value at the item's
                        // unit price; non-positive results are omitted.
                        if (modm > 0.0) szamlakep.append("~${Math.ToString(modm)}x~100~~   ${Math.ToString(modm)} ${tt.kiszerelesnev} ${m.modosito_nev} (${Math.ToString(Math.Round(modm * tt.teljesarmod, App.alappenzkerek))})\r\n")
                    } else if (m.modosito_teljesar != 0.0)
                        szamlakep.append("~${Math.ToString(m.modosito_darab * tt.termekdarab)}x~100~~   ${App.ekezetconvert_vissza(m.modosito_nev)} (${Math.ToString(m.modosito_teljesar)})\r\n")
                }
            }
        }
        kedvezmeny = Math.Round(kedvezmeny, App.alappenzkerek, kerek)
        if (kedvezmeny + osszegkedvezmeny > 0.0) {
            // The discount row adds the order's discount name in parentheses when one is linked,
            // and shows line and amount discounts as one negative total.
            val kedvezmenynev = App.ekezetconvert_vissza(adatbazis.ExecuteScalar(DB, "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT NULL AND asztalrendelesid = ?", zarid) ?: "")
            szamlakep.append("~~100~${Math.ToString(-kedvezmeny - osszegkedvezmeny)}~${App.ekezetconvert_vissza(App.szava("Kedvezmény"))}${if (kedvezmenynev != "") " ($kedvezmenynev)" else ""}\r\n")
        }
        if (szervizdij > 0 && b.ertek("szervizdijszamlatetel") == "1")
            szamlakep.append("~~100~${Math.ToString(szervizdij)}~${App.ekezetconvert_vissza(b.ertek("szernev"))} ${Math.ToString(aktszerviz)}%\r\n")
        // The grouped split (afaosszevonas) gives the afabontas text via .second, while the
        // ungrouped .first feeds the per-rate rows. A null from either throws, rolls back and
        // returns null.
        val afa1 = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(DB, grid, aktszerviz, szervizdij, if (b.ertek("afaosszevonas") == "1") 1 else 0, "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), b.ertek("elvitelszerviz")) ?: throw IllegalStateException("afabontas")
        val afalist_bontott = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(DB, grid, aktszerviz, szervizdij, 0, "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), b.ertek("elvitelszerviz"))?.first ?: throw IllegalStateException("afabontas")
        var rsz_fizetoeszkozok = ""
        // The payment summary is built only when szamla_penznem is "1"; otherwise NULL is stored.
        if (b.ertek("szamla_penznem") == "1") {
            rsz_fizetoeszkozok = App.szava("Fizetve:") + "\n"
            for (fz in fizetoeszkozok) rsz_fizetoeszkozok += "   ${fz.hosszunev} ${globals.szamformaz(fz.osszeg)} ${fz.rovidnev}\n"
        }

        // New ids are counter + 1. The counters are written back only after commit, so a rollback
        // reuses the same ids next time.
        val szamlakid = fm.rendeles_szamlak + 1
        sqll = "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, helyszin_id, gep_id, user_id, munkanap_id, jegyszamla, datum, szamla_vegosszeg, prior_tranzakcioszam, vegossz, fizetoeszkozok, szamla_kerekites, asztal_id, fp_tranzakcioszam, hp_tranzakcioszam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        // Empty transaction strings are stored as NULL rather than "".
        adatbazis.ExecuteNonQuery(DB, sqll, szamlakid, zarid, szamlakep.toString().trimEnd('\r', '\n'), afa1.second, App.helyszin, App.gepid, globals.userid, App.aktmunkanap, globals.curtime(),
            szamlaosszeg, if (priortranszam == "") null else priortranszam, vegossz, if (rsz_fizetoeszkozok == "") null else App.ekezetconvert_vissza(rsz_fizetoeszkozok), kerekitesosszeg, asztal_id,
            if (kartya.FPtran == "") null else kartya.FPtran, if (kartya.HPtran == "") null else kartya.HPtran)
        // The szinkron table is kept at the highest id used in each table.
        DB.execSQL("UPDATE szinkron SET rendeles_szamlak = ?", arrayOf<Any>(szamlakid))
        szobaterhelesjelol(DB, szamlakid)
        var szamlakafaid = fm.rendeles_szamlak_afa
        for (a in afalist_bontott) {
            szamlakafaid += 1
            // Service fee rows store NULL as VAT id and their szervizdije value as type; VAT rows
            // store type 0.
            adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_szamlak_afa (szamlakafaid, szamla_afaszamlakid, szamla_afaasztalrendelesid, szamla_afaid, szamla_afa_tipus, szamla_afa_osszeg, szamla_afa_ertek) VALUES (?, ?, ?, ?, ?, ?, ?)",
                szamlakafaid, szamlakid, zarid, if (a.szervizdije != 0) null else a.afaid, if (a.szervizdije != 0) a.szervizdije else 0, a.brutto, a.afa_ertek)
        }
        DB.execSQL("UPDATE szinkron SET rendeles_szamlak_afa = ?", arrayOf<Any>(szamlakafaid))

        val utolsoasztrend = fm.asztal_rendeles_szamlak + 1
        adatbazis.ExecuteNonQuery(DB, "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)", utolsoasztrend, zarid, szamlakid)
        DB.execSQL("UPDATE szinkron SET asztal_rendeles_szamlak = ?", arrayOf<Any>(utolsoasztrend))

        var utolsofizetes = fm.rendeles_kifizetes
        for (fz in fizetoeszkozok) {
            utolsofizetes += 1
            // Card lines (currency 1 or marked fpatkuld) carry the terminal's transaction number;
            // all others store NULL.
            val transzam = if (fz.penznem == 1L || fz.fpatkuld.toInt() == 1) kartya.fizvalassz?.transzam else null
            adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id, gep_id, rendeles_kifizetes_datum, user_id, szamlak_id, rk_transzam) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                utolsofizetes, fz.osszeg, fz.penznem, zarid, App.gepid, globals.curtime(), globals.userid, szamlakid, transzam)
        }
        DB.execSQL("UPDATE szinkron SET rendeles_kifizetes = ?", arrayOf<Any>(utolsofizetes))

        var utolsoborravalo = fm.borravalo
        var borravaloosszeg = 0.0
        for (bv in borravalo) {
            // Zero tips get no row. borravaloosszeg totals the rest in base currency for
            // zaras_borravalo.
            if (bv.osszeg == 0.0) continue
            utolsoborravalo += 1
            borravaloosszeg += Math.Round(bv.osszeg * bv.arfolyam, App.alappenzkerek)
            adatbazis.ExecuteNonQuery(DB, "INSERT INTO borravalo (borravaloid, borravalo_osszeg, asztal_rendeles_id, gep_id, user_id, penznem, szamlak_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                utolsoborravalo, bv.osszeg, zarid, App.gepid, globals.userid, bv.penznem, szamlakid)
        }
        DB.execSQL("UPDATE szinkron SET borravalo = ?", arrayOf<Any>(utolsoborravalo))

        // asztalrendelés lezárása
        sqll = "UPDATE asztal_rendeles SET hazhoz_szamlacim = NULL, munkanap_id = ?, zaras_osszeg = ?, zaras_borravalo = ?, zaras_kedvezmeny = ?, zaras_szervizdij = ?, status = 2, vegeido = ?" +
                (if (resz) ", reszfizetes = 1, elonyugta_nyomdb = NULL" else "") + ", $syncfelsql WHERE asztalrendelesid = ?"
        // Sets the order to status 2 with closing totals. A partial payment also sets reszfizetes
        // = 1 and clears elonyugta_nyomdb.
        adatbazis.ExecuteNonQuery(DB, sqll, App.aktmunkanap, szamlaosszeg, borravaloosszeg, kedvezmeny + osszegkedvezmeny, szervizdij, globals.curtime(), zarid)

        // Two log rows: the payment (or partial payment) with amount and invoice id, then the
        // close with the invoice id.
        for ((tipus, f1, f2) in listOf(Triple(if (resz) logtipusok.reszfizetes else logtipusok.fizetes, Math.ToString(szamlaosszeg), szamlakid.toString()),
                                       Triple(logtipusok.zaras, szamlakid.toString(), logtipusok.fizetes))) {
            val log = fruitlogtype()
            log.asztal_rendeles_id = zarid
            log.hivatkozas_id = zarid
            log.asztal_id = asztal_id
            log.tipus = tipus
            log.field1 = f1
            log.field2 = f2
            App.fruigloginsert(log, DB)
        }
        DB.setTransactionSuccessful()
        // Counters advance only after the success mark; a later endTransaction failure would still
        // leave them advanced.
        fm.rendeles_szamlak = szamlakid
        fm.rendeles_szamlak_afa = szamlakafaid
        fm.asztal_rendeles_szamlak = utolsoasztrend
        fm.rendeles_kifizetes = utolsofizetes
        fm.borravalo = utolsoborravalo
        return szamlakid
    } catch (ex: Exception) {
        // Logs the message with the last SQL; returning null makes the caller leave kesz false.
        globals.hiba("${ex.message}$sqll${globals.stacktrace(ex)}")
        return null
    } finally {
        DB.endTransaction()
    }
}

// Előnyugta után a rendelés bezárása (vissza az asztaltérképre).
fun termekfelutes.elonyugta_vege() {
    // Clearing fizetesform before bezar drops the payment screen reference.
    fizetesform = null
    bezar()
}

// Részelőnyugta után a maradék tételek újratöltése.
fun termekfelutes.reszelonyugta_vege() {
    fizetesform = null
    asztalfeltolt()
}

// A fizetési képernyő bezárva ("Vissza"): a rendelés frissítése (elvitel kapcsoló).
fun termekfelutes.fizetes_bezarva() {
    // Refreshes the order so changes made on the payment screen, such as takeaway, show up.
    adatvaltozas()
}

// Az utolsó számla stornója; a rendelés újra felütésre kerül (ujrafelut 2).
fun termekfelutes.utolsoszamlastorno_vegrehajt(id: Long, szamlakid: Long) {
    // The storno runs off the UI thread; utolsostornofut is reset on the UI thread whatever the
    // result.
    Thread({
        var uzenet: String? = null
        try {
            val munka = szamlastornomunka(this, id, szamlakid)
            // A message from ellenoriz skips vegrehajt; otherwise vegrehajt's result becomes the
            // message, and null means nothing is shown.
            uzenet = munka.ellenoriz() ?: munka.vegrehajt(2)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            uzenet = ex.message ?: App.szava("Hiba történt!")
        }
        runOnUiThread {
            utolsostornofut = false
            val u = uzenet
            // Any message is shown before the order lines are reloaded by asztalfeltolt.
            if (u != null) App.uzenet(this, u, null)
            asztalfeltolt()
        }
    }, "utolsoszamlastorno").start()
}
