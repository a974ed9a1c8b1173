/*
 * Merges downloaded rows of one table order (asztalrendelesid) into the local SQLite database,
 * loads the order's items, and pays the whole bill with a single payment method. letoltes calls
 * the injected letolto function and writes its tables in one transaction. asztalfeltoltes runs
 * letoltes and then fills termekgrid. fizetes reads termekgrid, so it does nothing until
 * asztalfeltoltes has set it. It may print a receipt on a cash register, then in one transaction
 * marks the items paid, builds the invoice text, and inserts the invoice, VAT, link and payment
 * rows. It then closes the order and advances the id counters kept in globals.forgalommezok.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap

// A letolto visszatérési értéke: tábla név -> rekordok listája ({oszlop -> érték}).
class asztalfeltolt(val asztalrendelesid: Long, private val letolto: ((Long) -> Map<String, List<Map<String, String?>>>?)? = null) {

    companion object {
        /**
         * SQL CASE fragment spliced into UPDATEs: it maps 1 to 2 and 3 to 4, keeps 2, 4 and NULL,
         * and turns any other value into NULL because the CASE has no ELSE. Example: a row with
         * syncfel 1 ends with syncfel 2.
         */
        private const val syncfelsql = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
        /**
         * Tables are merged in this order, and tables in the downloaded map that are not listed
         * here are ignored.
         */
        val letoltotttablak = arrayOf("asztal_rendeles", "rendeles", "rendeles_modositok")
    }

    /**
     * Stays null until asztalfeltoltes runs; fizetes returns silently while it is null or has no
     * items.
     */
    var termekgrid: hazhozszallitas.rendelestetelek? = null

    // Letölti az asztalrendelés sorait és beírja a helyi adatbázisba: a hiányzó sort beszúrja,
    // a meglévőt csak akkor írja felül, ha a helyi sor syncfel értéke 1.
    fun letoltes() {
        // Without a downloader, letoltes changes nothing.
        val l = letolto ?: return

        try {
            // A null result also ends quietly. Exceptions thrown by the downloader are caught and
            // logged below.
            val adat /* : Map<String, List<Map<String, String?>>> */ = l(asztalrendelesid) ?: return

            val DB /* : SQLiteDatabase */ = adatbazis.kapcsolat()
            // Every table is written in this one transaction. Any exception skips
            // setTransactionSuccessful, so endTransaction rolls back all rows written so far.
            DB.beginTransaction()
            try {
                for (tabla in asztalfeltolt.letoltotttablak) {
                    // A table that is missing from the result or has no rows is skipped.
                    val sorok = adat[tabla] ?: continue
                    if (sorok.isEmpty()) continue

                    // Helyi séma lekérdezése, hogy csak a helyben is létező oszlopok kerüljenek be,
                    // és hogy megtudjuk az elsődleges kulcs oszlopát.
                    val helyioszlopok /* : HashSet<String> */ = HashSet<String>()
                    // Stays empty when the table has no primary key column, and then every row is
                    // inserted. If several columns have pk > 0, the last one listed wins.
                    var kulcs /* : String */ = ""
                    // The table name comes only from letoltotttablak, so the interpolation uses
                    // one of those fixed names.
                    DB.rawQuery("PRAGMA table_info($tabla)", null).use { c ->
                        while (c.moveToNext()) {
                            val nev = c.getString(c.getColumnIndexOrThrow("name"))
                            // Stored lowercase so downloaded keys can be matched without regard to
                            // case.
                            helyioszlopok.add(nev.lowercase())
                            if (c.getInt(c.getColumnIndexOrThrow("pk")) > 0) kulcs = nev
                        }
                    }
                    // Decides whether syncfel is read, set on insert, and checked before an
                    // update.
                    val vansyncfel = helyioszlopok.contains("syncfel")

                    for (sor in sorok) {
                        // a "syncfel" és a "modo" oszlop nem töltődik át
                        val oszlopok /* : List<String> */ = sor.keys.filter { it != "syncfel" && it != "modo" && helyioszlopok.contains(it.lowercase()) }
                        // A row sharing no column with the local table is skipped.
                        if (oszlopok.isEmpty()) continue

                        var van = false
                        var frissitheto = false
                        // a kulcsoszlop értéke, kis- és nagybetűtől függetlenül keresve
                        val kulcsertek /* : String? */ = sor.entries.firstOrNull { it.key.equals(kulcs, ignoreCase = true) }?.value
                        // With no key column, or a null key value, van stays false and the row is
                        // inserted.
                        if (kulcs.isNotEmpty() && kulcsertek != null) {
                            // Selects NULL when there is no syncfel column, so the cursor always
                            // has one column; whether the row exists comes from moveToFirst alone.
                            DB.rawQuery("SELECT ${if (vansyncfel) "syncfel" else "NULL"} FROM $tabla WHERE $kulcs = ?", arrayOf(kulcsertek)).use { c ->
                                if (c.moveToFirst()) {
                                    // Example: a local row with syncfel 2 gives van true and
                                    // frissitheto false, so the downloaded row is neither inserted
                                    // nor applied.
                                    van = true
                                    // csak a syncfel = 1 állapotú helyi sort írjuk felül
                                    frissitheto = vansyncfel
                                            && !c.isNull(0)
                                            && c.getInt(0) == 1
                                }
                            }
                        }
                        // Values are taken in the same order as oszlopok, matching the
                        // placeholders below.
                        val ertekek /* : Array<String?> */ = oszlopok.map { sor[it] }.toTypedArray()
                        if (!van) {
                            // New rows get syncfel 1 when the column exists. A failing insert
                            // aborts the whole download through the catch below.
                            adatbazis.ExecuteNonQuery(DB, "INSERT INTO $tabla (${oszlopok.joinToString(", ")}${if (vansyncfel) ", syncfel" else ""}) VALUES (${oszlopok.joinToString(", ") { "?" }}${if (vansyncfel) ", 1" else ""})", *ertekek)
                        } else if (frissitheto) {
                            // The key value is the last parameter, after the SET values. syncfel
                            // is not touched, so the row keeps 1.
                            adatbazis.ExecuteNonQuery(DB, "UPDATE $tabla SET ${oszlopok.joinToString(", ") { "$it = ?" }} WHERE $kulcs = ?", *ertekek, kulcsertek)
                        }
                    }
                }
                DB.setTransactionSuccessful()
            }
            finally {
                // Commits only when setTransactionSuccessful was reached; otherwise it rolls back.
                DB.endTransaction()
            }
        } catch (ex: Exception) {
            // Errors are logged and not rethrown, so the caller cannot tell whether the merge
            // happened.
            globals.hiba("letoltes: " + ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Downloads first so the item list is read from the merged data. letoltes swallows its errors,
     * so loading still proceeds with whatever is stored locally.
     */
    fun asztalfeltoltes() {
        this.letoltes()
        this.termekgrid = hazhozszallitas.rendelesbetolt(adatbazis.kapcsolat(), asztalrendelesid, false)
    }

    /**
     * vendeguid is keyed by the order's kaszino uuid and is used only to name the guest on a
     * printed receipt.
     */
    fun fizetes(fizetoeszkozid /* : Long */: Long, vendeguid : Map<String, kaszinotype>? = null) {
        // Holds the last statement run, so the error log can show which SQL failed.
        var sqll /* : String */ = ""

        try {

            val termekgrid = this.termekgrid ?: return
            if (termekgrid.termekek.isEmpty()) return
            // Returns before any work when forgalommezok is missing or App.aktmunkanap is -1.
            val fm /* : forgalommezok */ = globals.forgalommezok ?: return
            if (App.aktmunkanap == -1L) return
            val aktmunkanap /* : Long */ = App.aktmunkanap
            // Falls back to a default settings object when none is loaded.
            val b /* : FruitBeallitas */ = App.beallitasok ?: FruitBeallitas()
            val kerek /* : Rounding */ = MidpointRounding.AwayFromZero
            val DB /* : SQLiteDatabase */ = adatbazis.kapcsolat()

            // The bill total is the guest price plus the guest service fee. It goes to a single
            // payment entry at rate 1.0.
            val szamlaosszeg /* : Double */ = termekgrid.vendegar + termekgrid.vendegszervizdij
            // Egy fizetőeszköz, a teljes összeggel.
            val fizetoeszkozok = ArrayList<fizetestype>()
            val ujfizetes /* : fizetestype */ = fizetestype()
            ujfizetes.penznem = fizetoeszkozid
            ujfizetes.osszeg = szamlaosszeg
            ujfizetes.arfolyam = 1.0
            fizetoeszkozok.add(ujfizetes)
            // Passed empty to the printing calls; no tip is recorded.
            val borravalo = ArrayList<fizetestype>()

            // Szervizdíj összesítése (a menütételek nélkül)
            val elvitelszerviz /* : String */ = b.ertek("elvitelszerviz")
            var szervizdij_total /* : Double */ = 0.0
            for (tt in termekgrid.termekek) {
                // Skips menu components, whose menu_id points to another line; the menu's own
                // line, with menu_id equal to its rendelesid, is counted.
                if (tt.menu_id != null && tt.menu_id != tt.rendelesid) continue
                // Also skips lines with no positive price, lines with a nonzero termekszerviz, and
                // takeaway lines when elvitelszerviz is "1".
                if (tt.termekarmod <= 0) continue
                if (tt.termekszerviz != 0) continue
                if (elvitelszerviz == "1" && tt.elviteles != 0) continue
                // Each line is rounded before the percentage is applied. Example: price 1250,
                // quantity 2, service 10 gives 2500 * 10 / 100 = 250.
                szervizdij_total += hu.ixsavan.ixsavan.tableload.Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, kerek) * termekgrid.aktszerviz / 100
            }
            // The sum is rounded once more after all lines are added.
            if (szervizdij_total > 0) szervizdij_total = hu.ixsavan.ixsavan.tableload.Math.Round(szervizdij_total, App.alappenzkerek, kerek)

            // Asztal/rendelés azonosítási adatok
            var invno = 0
            var kaszinouuid = ""
            var aktivelvitel = 0
            // mezo returns text, so aktivelvitel is parsed as a double before conversion;
            // unparsable text gives 0.
            adatbazis.ExecuteReader(DB, "SELECT IFNULL(asztal_rendeles.kaszino_uuid, '') AS kaszino_uuid, IFNULL(asztal_rendeles.aktivelvitel, 0) AS aktivelvitel FROM asztal_rendeles WHERE asztal_rendeles.asztalrendelesid = ?", asztalrendelesid).use { c ->
                if (c.moveToFirst()) {
                    kaszinouuid = adatbazis.mezo(c, "kaszino_uuid")
                    aktivelvitel = adatbazis.mezo(c, "aktivelvitel").toDoubleOrNull()?.toInt() ?: 0
                }
            }
            var asztal_id /* : Long */ = 0L
            var asztaln /* : String */ = ""
            var rendelesszam /* : String */ = ""
            // The LEFT JOIN keeps orders with no asztal row; the name falls back to virt_nev and
            // then to an empty string.
            adatbazis.ExecuteReader(DB, "SELECT IFNULL(asztal_id, 0) AS asztal_id, IFNULL(IFNULL(nev, virt_nev), '') AS asztalnev, IFNULL(rendeles_szam, '') AS rendeles_szam, IFNULL(invoiced, 0) AS invoiced FROM asztal_rendeles LEFT JOIN asztal ON asztalid = asztal_id WHERE asztalrendelesid = ?", asztalrendelesid).use { c ->
                if (c.moveToFirst()) {
                    asztal_id = globals.ertekl(c, "asztal_id")
                    asztaln = App.ekezetconvert(adatbazis.mezo(c, "asztalnev"))
                    // rendelesszam and invno are read only when rendeles_szam is non-blank. A
                    // nonzero invno makes the print loop exit without printing.
                    if (adatbazis.mezo(c, "rendeles_szam").trim() != "") {
                        rendelesszam = adatbazis.mezo(c, "rendeles_szam")
                        invno = adatbazis.mezo(c, "invoiced").toDoubleOrNull()?.toInt() ?: 0
                    }
                }
            }

            // Számla nyomtatása a pénztárgépen; a priortranszam innen kerül a rendeles_szamlak rekordba.
            var priortranszam /* : String */ = ""
            var rsz_fizetoeszkozok = ""
            var penztartipus /* : String */ = b.ertek("penztartipus")
            // Prints only for these register types, and only when a port is configured.
            if (penztartipus in setOf("3", "6", "11", "14", "15") && b.ertek("vonalkodpenztarport") != "") {
                // A zero total is printed only for type 11.
                if (szamlaosszeg != 0.0 || penztartipus == "11") {
                    // Prints from a fresh grid holding the same item objects. The finally block
                    // below removes this grid's korchangefigyelo from each item, even on an early
                    // return.
                    val grid /* : termekgridtype */ = termekgridtype_alap()
                    grid.termekek.addAll(termekgrid.termekek)
                    try {
                    // A null VAT split becomes an empty list.
                    val afalist /* : List<afabonttype> */ = hu.ixsavan.ixsavan.tableload.globals.afabontas(termekgrid.termekek, termekgrid.aktszerviz, szervizdij_total, 0, App.alappenzkerek, b.ertek("szernev"), b.ertek("szervizafa"), elvitelszerviz) ?: mutableListOf()
                    // asztal_id defaults to 0, so the table name is sent unless the stored id is
                    // negative.
                    val asztal = if (asztal_id >= 0L) asztaln else ""
                    // vendég csak akkor kerül a számlára, ha van vendéglista és kaszinó uuid
                    var ujvendeg : kaszinovendegtipus? = null
                    // A guest is attached only when a guest map was passed and the order has a
                    // kaszino uuid.
                    if (vendeguid != null && kaszinouuid != "") {
                        ujvendeg = kaszinovendegtipus()
                        ujvendeg.uid = kaszinouuid
                        ujvendeg.asztalnev = asztaln
                        // Uses the same id that the invoice row gets later, fm.rendeles_szamlak +
                        // 1.
                        ujvendeg.szamlakid = fm.rendeles_szamlak + 1
                        ujvendeg.asztalid = asztal_id
                        ujvendeg.aktivelvitel = aktivelvitel
                        ujvendeg.asztalrendelesid = asztalrendelesid
                        ujvendeg.aktszerviz = termekgrid.aktszerviz
                        val kv = vendeguid[kaszinouuid]
                        // The guest name is lastname then firstname; without a map entry, the uuid
                        // is used as the name.
                        if (kv != null) { ujvendeg.nev = (kv.lastname ?: "") + " " + (kv.firstname ?: ""); ujvendeg.grade = kv.grade ?: "" }
                        else ujvendeg.nev = kaszinouuid
                    }
                    // Repeats printing until it succeeds. A failed reply with ujra 0 ends fizetes
                    // before any database change, and the finally block still runs.
                    do {
                        if (invno != 0) break
                        val prvalasz: prioreladasvalasztype
                        // Types 3, 6 and 11 with a guest use the guest-receipt call. Types 14 and
                        // 15 use epriorcash, whose last argument is 0 for 15 and 1 for 14. Every
                        // other case uses priorcash.eladas.
                        if (ujvendeg != null && penztartipus in setOf("3", "6", "11"))
                            prvalasz = priorcash.eladasbol_szamlanyomtatas(grid, fizetoeszkozok, afalist, szamlaosszeg, rendelesszam, 0.0, 0.0, asztal, 0, borravalo, 0.0, null, 0, fm.rendeles_szamlak + 1, ujvendeg)
                        else if (penztartipus in setOf("14", "15"))
                            prvalasz = epriorcash.eladas(grid, fizetoeszkozok, afalist, szamlaosszeg, rendelesszam, 0.0, 0.0, asztal, 0, borravalo, 0.0, null, 0, fm.rendeles_szamlak + 1, null, if (penztartipus == "15") 0 else 1)
                        else
                            prvalasz = priorcash.eladas(grid, fizetoeszkozok, afalist, szamlaosszeg, rendelesszam, 0.0, 0.0, asztal, 0, borravalo, 0.0, null, 0, fm.rendeles_szamlak + 1, null)
                        // The transaction number from a successful print is saved into the invoice
                        // row; without one, that column is NULL.
                        if (prvalasz.siker == 1) { priortranszam = prvalasz.transzam; break }
                        // sikertelen és nincs újrapróbálkozás: a fizetés elmarad
                        if (prvalasz.ujra == 0) return
                    } while (true)
                    } finally {
                        // korchange-figyelők leiratkoztatása
                        for (tt in grid.termekek)
                            tt.korchange.remove(grid.korchangefigyelo)
                    }
               }
            }

            // Printing happens before this point; everything below is one transaction.
            DB.beginTransaction()
            try {

                // KDS handling applies only when kdskibe is 1 and a kds template is set.
                val kdsvan /* : Boolean */ = b.kdskibe == 1 && b.ertek("kds") != ""
                val kdstermekek /* : List<String> */ = if (kdsvan) {
                    // The template lists product ids separated by commas; a missing value means no
                    // product goes to KDS.
                    val kml: String? = adatbazis.ExecuteScalar(DB, "SELECT termek_id FROM printer_sablon WHERE printersablonid = ?", b.ertek("kds"))
                    kml?.split(',') ?: listOf()
                } else listOf()
                // The per-menu shares are changed in place (menuarelkoltve) as the components are
                // priced.
                val menuarany /* : List<menufizetkiszamoltype> */ = globals.getmenuarany(termekgrid.termekek)
                for (tt in termekgrid.termekek) {
                    var fizettetarMod /* : Double */ = tt.termekarmod
                    var menu_db: Double? = null
                    // menütétel: a menü árából rá eső rész
                    if (tt.menu_id != null && tt.menu_id != tt.rendelesid) {
                        val aktmenuar /* : Double */ = if (tt.termekarmod == 0.0) 0.000001 else tt.termekarmod
                        val m /* : menufizetkiszamoltype? */ = menuarany.find { it.menuid == tt.menu_id }
                        if (m != null) {
                            menu_db = m.fomenudarab
                            // az utolsó menütétel kapja a maradékot
                            if (termekgrid.termekek.indexOf(tt) == m.utolsoelem) {
                                fizettetarMod = m.fomenuar - m.menuarelkoltve
                            } else {
                                val aktmenutetelar /* : Double */ = hu.ixsavan.ixsavan.tableload.Math.Round(m.fomenuar * aktmenuar / m.menuteljesar, App.alappenzkerek)
                                m.menuarelkoltve += aktmenutetelar
                                fizettetarMod = aktmenutetelar
                            }
                        }
                    }
                    // Listed KDS products get kds_kiadva NULL; all other lines get 1.
                    val kds_kiadva : Int? = if (kdsvan && tt.termekid.toString() in kdstermekek) null else 1
                    // Both branches mark the line paid (fizetve 1000, nyomt 1) and skip cancelled
                    // rows (storno_id set). Lines with a tarifa also have termek_ar set to
                    // teljesar.
                    if (tt.tarifa == "") {
                        sqll = "UPDATE rendeles SET $syncfelsql, fizetve = 1000, fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id IS NULL AND rendelesid = ?"
                        adatbazis.ExecuteNonQuery(DB, sqll, fizettetarMod, kds_kiadva, menu_db, tt.rendelesid)
                    }
                    else {
                        sqll = "UPDATE rendeles SET $syncfelsql, fizetve = 1000, termek_ar = ?, fizetett_ar = ?, nyomt = 1, kds_kiadva = ?, menu_db = ? WHERE storno_id IS NULL AND rendelesid = ?"
                        adatbazis.ExecuteNonQuery(DB, sqll, tt.teljesar, fizettetarMod, kds_kiadva, menu_db, tt.rendelesid)
                    }
                }

                // --- Számlakép ---
                val szamlakep /* : StringBuilder */ = StringBuilder()
                var kedvezmeny /* : Double */ = 0.0
                for (tt in termekgrid.termekek) {
                    val fomenureleje /* : Boolean */ = tt.menu_id == null || tt.menu_id == tt.rendelesid
                    // The discount is summed over non-component lines as rounded full price minus
                    // rounded charged price. Example: 1000 vs 900 at quantity 3 adds 300.
                    if (fomenureleje) kedvezmeny += hu.ixsavan.ixsavan.tableload.Math.Round(tt.teljesarmod * tt.termekdarab, App.alappenzkerek, kerek) - hu.ixsavan.ixsavan.tableload.Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, kerek)
                    // Receipt lines have ~-separated fields: menu id, quantity with x, 100, unit
                    // price, name. Zero-price lines appear only when nullaforintos is "1".
                    if (b.ertek("nullaforintos") == "1" || tt.teljesarmod != 0.0) {
                        szamlakep.append("${tt.menu_id ?: ""}~${hu.ixsavan.ixsavan.tableload.Math.ToString(tt.termekdarab)}x~100~${hu.ixsavan.ixsavan.tableload.Math.ToString(tt.teljesarmod)}~${App.ekezetconvert_vissza(tt.termeknev)} ${App.ekezetconvert_vissza(tt.kiszerelesnev)}\r\n")
                        for (m in tt.modositok) {
                            // Type 1 modifiers print their quantity and priced amount; any other
                            // modifier prints only when its price is nonzero.
                            if (m.modosito_tipus == 1) {
                                val modm = m.modosito_darab * m.modosito_mennyiseg
                                if (modm > 0.0)
                                    szamlakep.append("~${hu.ixsavan.ixsavan.tableload.Math.ToString(modm)}x~100~~   ${hu.ixsavan.ixsavan.tableload.Math.ToString(modm)} ${tt.kiszerelesnev} ${m.modosito_nev} (${hu.ixsavan.ixsavan.tableload.Math.ToString(hu.ixsavan.ixsavan.tableload.Math.Round(modm * tt.teljesarmod, App.alappenzkerek))})\r\n")
                            }
                            else if (m.modosito_teljesar != 0.0)
                                szamlakep.append("~${hu.ixsavan.ixsavan.tableload.Math.ToString(m.modosito_darab * tt.termekdarab)}x~100~~   ${App.ekezetconvert_vissza(m.modosito_nev)} (${hu.ixsavan.ixsavan.tableload.Math.ToString(m.modosito_teljesar)})\r\n")
                        }
                    }
                }
                kedvezmeny = hu.ixsavan.ixsavan.tableload.Math.Round(kedvezmeny, App.alappenzkerek, kerek)
                if (kedvezmeny > 0.0) {
                    // Adds the order's discount name in parentheses when one is linked.
                    val kedvezmenynev = App.ekezetconvert_vissza(adatbazis.ExecuteScalar(DB, "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT NULL AND asztalrendelesid = ?", asztalrendelesid) ?: "")
                    // The discount is printed as a negative amount.
                    szamlakep.append("~~100~${hu.ixsavan.ixsavan.tableload.Math.ToString(-kedvezmeny)}~${App.ekezetconvert_vissza(App.szava("Kedvezmény"))}${if (kedvezmenynev != "") " ($kedvezmenynev)" else ""}\r\n")
                }
                // szervizdíj külön számlatételként
                if (szervizdij_total > 0 && b.ertek("szervizdijszamlatetel") == "1")
                    // The service fee is a separate line only when szervizdijszamlatetel is "1".
                    szamlakep.append("~~100~${hu.ixsavan.ixsavan.tableload.Math.ToString(szervizdij_total)}~${App.ekezetconvert_vissza(b.ertek("szernev"))} ${hu.ixsavan.ixsavan.tableload.Math.ToString(termekgrid.aktszerviz)}%\r\n")
                // Drops the trailing line break left by the last append.
                val szamlakeps = szamlakep.toString().trimEnd('\r', '\n')
                // The .second of this result, merged or not according to afaosszevonas, is stored
                // as the invoice's VAT text. A null result throws and rolls the transaction back.
                val afa1 = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(DB, termekgrid.termekek, termekgrid.aktszerviz, szervizdij_total, if (b.ertek("afaosszevonas") == "1") 1 else 0, "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), elvitelszerviz) ?: throw IllegalStateException("afabontas")
                // The unmerged split supplies one rendeles_szamlak_afa row per entry.
                val afalist_bontott /* : List<afabonttype> */ = hu.ixsavan.ixsavan.tableload.globals.get_afalist_uj(DB, termekgrid.termekek, termekgrid.aktszerviz, szervizdij_total, 0, "", 0.0, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("futardijmegnevezes"), elvitelszerviz)?.first ?: throw IllegalStateException("afabontas")
                // Two lines of amount|label, total and amount payable, both in the base currency.
                var vegossz /* : String */ = App.ekezetconvert_vissza(globals.szamformaz(hu.ixsavan.ixsavan.tableload.Math.Round(szamlaosszeg, App.alappenzkerek, kerek)) + App.alappenznem) +
                        "|" + App.ekezetconvert_vissza(App.szava("Összesen:")) +
                        "\r\n" + App.ekezetconvert_vissza(globals.szamformaz(hu.ixsavan.ixsavan.tableload.Math.Round(szamlaosszeg, App.alappenzkerek, kerek)) + App.alappenznem) +
                        "|" + App.ekezetconvert_vissza(App.szava("Fizetendő:"))
                // euró összeg, ha a 3-as gyorsgomb be van állítva
                val euroar = App.euroar
                // A euro line is added only when a rate exists and quick button 3 is configured;
                // it is rounded to 2 decimals.
                if (euroar != null) {
                    if (b.ertek("gyorsgomb").split(',').contains("3"))
                        vegossz += "\r\n(" + App.ekezetconvert_vissza(globals.szamformaz(hu.ixsavan.ixsavan.tableload.Math.Round(szamlaosszeg / euroar, 2, kerek)) + " Eu)|")
                }
                // The payment summary text is built only when szamla_penznem is "1"; otherwise the
                // column gets NULL.
                if (b.ertek("szamla_penznem") == "1") {
                    rsz_fizetoeszkozok = App.szava("Fizetve:") + "\n"
                    for (fz in fizetoeszkozok) {
                        adatbazis.ExecuteReader(DB, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", fz.penznem).use { c ->
                            if (c.moveToFirst()) rsz_fizetoeszkozok += "   ${App.ekezetconvert(adatbazis.mezo(c, "hosszunev"))}: ${globals.szamformaz(fz.osszeg)} ${App.ekezetconvert(adatbazis.mezo(c, "rovidnev"))}\n"
                        }
                    }
                }

                // --- Számla rekord ---
                val szamlakid /* : Long */ = fm.rendeles_szamlak + 1
                // The new invoice id is the counter plus one. The szinkron table gets the new
                // value inside the transaction, while the in-memory counters change only after
                // success.
                sqll = "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, helyszin_id, gep_id, user_id, munkanap_id, jegyszamla, datum, szamla_vegosszeg, prior_tranzakcioszam, vegossz, fizetoeszkozok, szamla_kerekites) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, 0)"
                // An empty transaction number is stored as NULL.
                adatbazis.ExecuteNonQuery(DB, sqll, szamlakid, asztalrendelesid, szamlakeps, afa1.second, App.helyszin, App.gepid, globals.userid, aktmunkanap, globals.curtime(),
                        hu.ixsavan.ixsavan.tableload.Math.Round(szamlaosszeg, App.alappenzkerek), if (priortranszam == "") null else priortranszam, vegossz, if (rsz_fizetoeszkozok == "") null else App.ekezetconvert_vissza(rsz_fizetoeszkozok))
                DB.execSQL("UPDATE szinkron SET rendeles_szamlak = '$szamlakid'")
                var szamlakafaid /* : Long */ = fm.rendeles_szamlak_afa
                // VAT rows take consecutive ids after the counter. Service-fee rows store afaid
                // NULL and the service marker as their type.
                for (a in afalist_bontott) {
                    szamlakafaid += 1
                    adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_szamlak_afa (szamlakafaid, szamla_afaszamlakid, szamla_afaasztalrendelesid, szamla_afaid, szamla_afa_tipus, szamla_afa_osszeg, szamla_afa_ertek) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            szamlakafaid, szamlakid, asztalrendelesid, if (a.szervizdije != 0) null else a.afaid, if (a.szervizdije != 0) a.szervizdije else 0, a.brutto, a.afa_ertek)
                }
                DB.execSQL("UPDATE szinkron SET rendeles_szamlak_afa = '$szamlakafaid'")

                // --- fruitlog + kapcsolatok ---
                val fizlog /* : fruitlogtype */ = fruitlogtype()
                fizlog.asztal_rendeles_id = asztalrendelesid
                fizlog.hivatkozas_id = asztalrendelesid
                fizlog.asztal_id = asztal_id
                fizlog.tipus = "fizetes"
                fizlog.field1 = hu.ixsavan.ixsavan.tableload.Math.ToString(szamlaosszeg)
                fizlog.field2 = szamlakid.toString()
                // Logs the payment with the total and the invoice id.
                App.fruigloginsert(fizlog, DB)

                val utolsoasztrend /* : Long */ = fm.asztal_rendeles_szamlak + 1
                // Links the order to its new invoice.
                adatbazis.ExecuteNonQuery(DB, "INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)",
                        utolsoasztrend, asztalrendelesid, szamlakid)
                DB.execSQL("UPDATE szinkron SET asztal_rendeles_szamlak = '$utolsoasztrend'")

                var utolsofizetes /* : Long */ = fm.rendeles_kifizetes
                // One payment row per payment entry; here there is exactly one, holding the full
                // total.
                for (fz in fizetoeszkozok) {
                    utolsofizetes += 1
                    adatbazis.ExecuteNonQuery(DB, "INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id, gep_id, rendeles_kifizetes_datum, user_id, szamlak_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            utolsofizetes, fz.osszeg, fz.penznem, asztalrendelesid, App.gepid, globals.curtime(), globals.userid, szamlakid)
                }
                DB.execSQL("UPDATE szinkron SET rendeles_kifizetes = '$utolsofizetes'")

                // asztalrendelés lezárása
                sqll = "UPDATE asztal_rendeles SET hazhoz_szamlacim = NULL, munkanap_id = ?, zaras_osszeg = ?, status = 2, vegeido = ?, $syncfelsql WHERE asztalrendelesid = ?"
                // Closes the order with status 2, the working day, the total and the end time, and
                // advances syncfel.
                adatbazis.ExecuteNonQuery(DB, sqll, aktmunkanap, szamlaosszeg, globals.curtime(), asztalrendelesid)

                val ujlog /* : fruitlogtype */ = fruitlogtype()
                ujlog.asztal_rendeles_id = asztalrendelesid
                ujlog.hivatkozas_id = asztalrendelesid
                ujlog.asztal_id = asztal_id
                ujlog.tipus = "zaras"
                ujlog.field1 = szamlakid.toString()
                ujlog.field2 = "fizetes"
                App.fruigloginsert(ujlog, DB)

                // The counters below are advanced only when every insert succeeded, so after a
                // rollback the next payment reuses the same ids.
                DB.setTransactionSuccessful()

                fm.rendeles_szamlak = szamlakid
                fm.rendeles_szamlak_afa = szamlakafaid
                fm.asztal_rendeles_szamlak = utolsoasztrend
                fm.rendeles_kifizetes = utolsofizetes
            }
            finally {
                DB.endTransaction()
            }
        } catch (ex: Exception) {
            // The log includes the last SQL statement, so a failure can be traced to the step that
            // ran it.
            globals.hiba("${ex.message}$sqll${globals.stacktrace(ex)}")
        }
    }
}
