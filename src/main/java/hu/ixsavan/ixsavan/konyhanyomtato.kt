/*
 * Builds and sends kitchen order tickets for a table order. konyhanyomtato reads the
 * not-yet-printed items, loads the print templates linked to this device, filters and optionally
 * merges items per template, renders each ticket with blokk as ESC/POS text, converts it to bytes
 * and sends it with nyomtatas. Items whose ticket failed stay unprinted so a later call resends
 * them. All other items are marked printed. nyomtatas retries through a blocking dialog, so it
 * must not run on the main thread if retries are wanted. tcpkuld writes raw bytes to network
 * printers.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlin.math.max

// Konyhai blokkok a gép nyomtatósablonjai szerint, nyers ESC/POS küldés (tipus 2 és 3 = hálózati TCP, 4 = beépített)
object konyhanyomtato {

    /**
     * One printer row. karakterszam is the line width in characters at normal size, and the two
     * sor_szam fields are blank lines fed before and after the ticket.
     */
    class printertype {
        var printerid: Long = 0
        var printernev: String = ""
        var tipus: Int = 0
        var ip: String = ""
        var port: Int = 9100
        var karakterszam: Int = 42
        var eleje_sor_szam: Int = 0
        var vege_sor_szam: Int = 0
        var margo: Int = 0
    }

    class termeknyomtatastype {
        var nev: String = ""
        var kiszerelesnev: String = ""
        var darab: String = ""
        var modositok: String = ""
        var extra_modos: String = ""
        var vendeg: Int = 0
        /**
         * -1 means the order line has no course number. blokk prints no course heading for such
         * items.
         */
        var kor_szam: Int = -1
    }

    /** eredmeny: 0 = nem volt mit nyomtatni, 1 = minden blokk kiment, 2 = volt sikertelen nyomtatás */
    class valasztype {
        /**
         * Set to 2 both when any template failed and when an exception aborted the run.
         */
        var eredmeny: Int = 0
        /**
         * Holds "Sikeres: a, b", optionally followed by a newline and "Sikertelen: c".
         */
        var sikeresnyomtatas: String = ""
    }

    /**
     * Selects the printer code page that kodtabla's byte values are meant for. blokk puts it at
     * the start of every ticket.
     */
    private val kodlap = 27.toChar().toString() + "t" + 18.toChar()
    /**
     * ESC E 1 and ESC E 0 switch emphasized printing on and off. They are always used in pairs
     * around headings.
     */
    private val kiemelt = 27.toChar().toString() + "E" + 1.toChar()
    private val sima = 27.toChar().toString() + "E" + 0.toChar()
    private val leftalign = 27.toChar().toString() + "a" + 0.toChar()
    private val centeralign = 27.toChar().toString() + "a" + 1.toChar()
    /**
     * Paper cut command, appended as the last bytes of every ticket.
     */
    private val vag = 29.toChar().toString() + "V" + 1.toChar()
    /**
     * Character size presets. blokk picks one from the rendelesblokk setting divided by 16.
     */
    private val betu1 = 29.toChar().toString() + "!" + 0.toChar()
    private val betu2 = 29.toChar().toString() + "!" + 17.toChar()
    private val betu3 = 29.toChar().toString() + "!" + 34.toChar()

    /**
     * SQL SET fragment for the sync column. 1 becomes 2, 3 becomes 4, 2 and 4 stay, and NULL stays
     * NULL. Any other value becomes NULL because the CASE has no ELSE.
     */
    private const val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    /**
     * One template linked to this device: which product ids it prints, on which printer, in how
     * many copies, and whether it splits by guest and merges equal lines.
     */
    private class sablontype(val printer: printertype, val termekek: Set<Long>, val peldany: Int, val vendegbontas: Boolean, val osszevon: Boolean)

    /**
     * db is mutable so merging can add quantities. Merging works on fresh copies, so the items
     * read from the database keep their own counts.
     */
    private class tetel(val rendelesid: Long, val termekid: Long, val t: termeknyomtatastype, var db: Double)

    /** A printer sor mezőiből nyomtató; az ip "cím[:port]", port nélkül 9100. */
    fun printerbol(c: android.database.Cursor): printertype {
        val p = printertype()
        p.printerid = globals.ertekl(c, "printerid")
        p.printernev = App.ekezetconvert(adatbazis.mezo(c, "printernev"))
        p.tipus = globals.ertekl(c, "tipus").toInt()
        /**
         * The column is parsed as a decimal first, so "42.0" gives 42. Empty or non-numeric text
         * gives 42.
         */
        p.karakterszam = adatbazis.mezo(c, "karakterszam").toDoubleOrNull()?.toInt() ?: 42
        p.eleje_sor_szam = globals.ertekl(c, "eleje_sor_szam").toInt()
        p.vege_sor_szam = globals.ertekl(c, "vege_sor_szam").toInt()
        p.margo = globals.ertekl(c, "margo").toInt()
        val ip = adatbazis.mezo(c, "ip").split(':')
        p.ip = ip[0].trim()
        /**
         * "host:9101" gives host "host" and port 9101. "host" alone or "host:x" gives 9100.
         * Anything after a second colon is ignored.
         */
        p.port = if (ip.size == 1) 9100 else ip[1].trim().toIntOrNull() ?: 9100
        return p
    }

    private fun sablonok(DB2: SQLiteDatabase, b: FruitBeallitas): List<sablontype> {
        val lista = ArrayList<sablontype>()
        adatbazis.ExecuteReader(DB2, "SELECT printer.*, IFNULL(printer_sablon.termek_id, '') AS sablontermekek, IFNULL(printer_sablon_tarsitas.tpeldany, IFNULL(printer_sablon.peldany, 1)) AS tpeldany, printer_sablon_tarsitas.trendvendegbontas AS trendvendegbontas, printer_sablon_tarsitas.trendblokkossze AS trendblokkossze" +
                " FROM printer_sablon_tarsitas JOIN printer_sablon ON printer_sablon_tarsitas.sablon_id = printer_sablon.printersablonid JOIN printer ON printer_sablon_tarsitas.printer_id = printer.printerid" +
                " WHERE printer_sablon_tarsitas.gep_id = ? AND IFNULL(printer_sablon_tarsitas.valid, 1) = 1 AND IFNULL(printer_sablon.valid, 1) = 1 AND printer.invalid IS NULL" +
                " ORDER BY printer_sablon_tarsitas.tsorrend, printer_sablon_tarsitas.tarsitasid", App.gepid).use { c ->
            while (c.moveToNext()) {
                // The template's product list is comma-separated ids. Blank or non-numeric entries
                // are dropped, and an empty list makes the template match nothing.
                val termekek = adatbazis.mezo(c, "sablontermekek").split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
                // A NULL per-link flag falls back to the global setting. Only text that parses to
                // 1 turns the option on.
                val vb = adatbazis.mezo(c, "trendvendegbontas").ifEmpty { b.ertek("rendvendegbontas") }
                val ossze = adatbazis.mezo(c, "trendblokkossze").ifEmpty { b.ertek("rendblokkossze") }
                // The copy count comes from the link, then the template, then 1. It is clamped to
                // at least 1.
                lista.add(sablontype(printerbol(c), termekek, max(1, globals.ertekl(c, "tpeldany").toInt()), vb.toDoubleOrNull() == 1.0, ossze.toDoubleOrNull() == 1.0))
            }
        }
        return lista
    }

    /**
     * rendelesblokk is a comma list of sizes: index 0 for the header, index 1 for the body. For
     * example, "16,32" gives 16 and 32. A missing or non-numeric entry gives 16.
     */
    private fun blokkmeret(b: FruitBeallitas, hely: Int): Int =
        b.ertek("rendelesblokk").split(',').getOrNull(hely)?.trim()?.toIntOrNull() ?: 16

    /**
     * Konyhai blokk(ok) az asztalrendelés még nem nyomtatott tételeiről, sablononként a gép nyomtatóira;
     * a kiküldött tételek nyomtatottnak jelölődnek. Az aktiv_kor utáni körök tételei várnak; kovkorblokk: a következő
     * (aktiv_kor utáni legkisebb) kör tételeinek blokkja; stornoblokk: a kinyomtatott, azóta sztornózott tételek blokkja.
     */
    fun konyhanyomtato(ablak: Activity?, asztalrendelesid: Long, fejlec: String, kovkorblokk: Boolean, stornoblokk: Boolean,
                       asztalnev: String, hazhozszallitas: Boolean, asztal_id: Long): valasztype {
        // The default answer, eredmeny 0, is returned when settings are missing, nothing
        // qualifies, or no template took any item.
        val valasz = valasztype()
        try {
            val b = App.beallitasok ?: return valasz
            val DB2 = adatbazis.kapcsolat()
            // a még ki nem küldött körök (aktiv_kor utániak) tételei a következő kör blokkjáig várnak
            val aktiv = adatbazis.ExecuteScalar(DB2, "SELECT aktiv_kor FROM asztal_rendeles WHERE asztalrendelesid = ?", asztalrendelesid)?.toDoubleOrNull()?.toInt() ?: 0
            // The placeholder is added only when aktiv > 0, matching kor being non-null below, so
            // the bound argument count fits the SQL.
            var feltetel = "rendeles.storno_id IS NULL AND IFNULL(rendeles.nyomt, 0) = 0" + if (aktiv > 0) " AND IFNULL(rendeles.kor_szam, 0) <= CAST(? AS INTEGER)" else ""
            var kor: Int? = if (aktiv > 0) aktiv else null
            var cim = fejlec
            // The storno ticket lists items already printed (nyomt = 1) and since cancelled. It
            // has no course filter, and its title gets a STORNO prefix.
            if (stornoblokk) {
                feltetel = "rendeles.storno_id IS NOT NULL AND rendeles.nyomt = 1"
                kor = null
                cim = (App.szava("STORNO") + " " + cim).trim()
            } else if (kovkorblokk) {
                // Picks the lowest unprinted course above the active one. For example, with aktiv
                // 2 and pending courses 3 and 5, course 3 is chosen. If there is none, the call
                // returns eredmeny 0 without printing.
                kor = adatbazis.ExecuteScalar(DB2, "SELECT MIN(kor_szam) FROM rendeles WHERE asztal_rendeles_id = ? AND storno_id IS NULL AND IFNULL(nyomt, 0) = 0 AND kor_szam > ?", asztalrendelesid, aktiv)?.toDoubleOrNull()?.toInt()
                    ?: return valasz
                feltetel = "rendeles.storno_id IS NULL AND IFNULL(rendeles.nyomt, 0) = 0 AND rendeles.kor_szam = ?"
                cim = (App.szava("Következő kör") + " " + cim).trim()
            }
            val tetelek = ArrayList<tetel>()
            adatbazis.ExecuteReader(DB2, "SELECT rendeles.rendelesid AS rendelesid, rendeles.termek_id AS termek_id, IFNULL(rendeles.termek_db, 0) AS termek_db, IFNULL(termek.nev, '') AS nev," +
                    " IFNULL(kiszereles.kiszerelesnev, '') AS kiszerelesnev, IFNULL(rendeles.extra_modos, '') AS extra_modos, IFNULL(rendeles.kor_szam, -1) AS kor_szam, IFNULL(rendeles.szek_id, 0) AS szek_id" +
                    " FROM rendeles JOIN termek ON rendeles.termek_id = termek.termekid LEFT JOIN termek_kiszereles ON rendeles.ter_ki_id = termek_kiszereles.termekkiszerelesid" +
                    " LEFT JOIN kiszereles ON termek_kiszereles.kiszereles_id = kiszereles.kiszerelesid" +
                    " WHERE rendeles.asztal_rendeles_id = ? AND " + feltetel + " ORDER BY kor_szam, szek_id, termek.csoport, rendeles.rendelesido, rendeles.rendelesid", *listOfNotNull<Any>(asztalrendelesid, kor).toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    val t = termeknyomtatastype()
                    t.nev = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    t.kiszerelesnev = App.ekezetconvert(adatbazis.mezo(c, "kiszerelesnev"))
                    t.extra_modos = App.ekezetconvert(adatbazis.mezo(c, "extra_modos"))
                    // The query maps a NULL course to -1 and a NULL chair to 0, so blokk and the
                    // merging compare plain ints.
                    t.kor_szam = globals.ertekl(c, "kor_szam").toInt()
                    t.vendeg = globals.ertekl(c, "szek_id").toInt()
                    tetelek.add(tetel(globals.ertekl(c, "rendelesid"), globals.ertekl(c, "termek_id"), t, adatbazis.mezo(c, "termek_db").toDoubleOrNull() ?: 0.0))
                }
            }
            // An empty item set returns before any template or printer is touched, and nothing is
            // marked.
            if (tetelek.isEmpty()) return valasz
            for (tt in tetelek) {
                // Modifiers are grouped per modifier with summed quantities, where a NULL quantity
                // counts as 1. For example, two rows of "no onion" give "no onion(2)". The joined
                // text also takes part in the merge key.
                adatbazis.ExecuteReader(DB2, "SELECT modositok.modosito_nev AS nev, SUM(IFNULL(rendeles_modositok.mod_darab, 1)) AS db FROM rendeles_modositok JOIN modositok ON modositok.modositoid = rendeles_modositok.modosito_id" +
                        " WHERE rendeles_modositok.rendeles_id = ? AND rendeles_modositok.invalid IS NULL GROUP BY modositok.modositoid ORDER BY modositok.modosito_nev", tt.rendelesid).use { c ->
                    val m = ArrayList<String>()
                    while (c.moveToNext()) m.add(App.ekezetconvert(adatbazis.mezo(c, "nev")) + "(" + globals.ertekl(c, "db") + ")")
                    tt.t.modositok = m.joinToString(", ")
                }
            }

            var fejresz = ""
            // The title is printed centered, emphasized and double-size. The header then returns
            // to normal size, plain weight and left alignment.
            if (cim != "") fejresz += centeralign + kiemelt + betu2 + cim + "\n" + betu1 + sima + leftalign
            fejresz += globals.curtime() + "\n" + App.szava("Pincér:") + " " + globals.username + "\n"
            // The counter line appears only when the first character of rendelesmezok is "1".
            if (b.ertek("rendelesmezok").take(1) == "1") fejresz += App.szava("Pult:") + " " + App.helyszinnev + "\n"
            fejresz += kiemelt + App.szava("Asztal:") + " " + asztalnev + sima + "\n"

            val sikeres = ArrayList<String>()
            val sikertelen = ArrayList<String>()
            // Order line ids whose ticket failed on at least one printer. These are excluded from
            // marking even if another printer succeeded.
            val maradnak = HashSet<Long>()
            for (s in sablonok(DB2, b)) {
                // An item can match several templates and is then printed on each of their
                // printers.
                val sajat = tetelek.filter { it.termekid in s.termekek }
                if (sajat.isEmpty()) continue
                // Templates on printer types other than 2, 3 and 4 are only logged. Their items
                // are not added to maradnak, so they are still marked below.
                if (s.printer.tipus != 2 && s.printer.tipus != 3 && s.printer.tipus != 4) {
                    globals.hiba("konyhanyomtato: a(z) " + s.printer.printernev + " (tipus " + s.printer.tipus + ") nyomtatóra Androidról nem nyomtatható")
                    continue
                }
                // összevonásnál az azonos tétel (kör, módosítók, vendégbontásnál vendég) egy sorba kerül
                val lista = ArrayList<tetel>()
                for (tt in sajat) {
                    val t = tt.t
                    // Without merging every item keeps its own line. With merging, an item joins
                    // the first earlier line that has the same name, packaging, course, modifiers,
                    // extra text and, when splitting by guest, chair.
                    val van = if (!s.osszevon) null else lista.firstOrNull {
                        it.t.nev == t.nev && it.t.kiszerelesnev == t.kiszerelesnev && it.t.kor_szam == t.kor_szam && it.t.modositok == t.modositok &&
                                it.t.extra_modos == t.extra_modos && (!s.vendegbontas || it.t.vendeg == t.vendeg)
                    }
                    // A new tetel is created so that van.db += never changes the counts in tetelek
                    // that other templates reuse.
                    if (van != null) van.db += tt.db else lista.add(tetel(tt.rendelesid, tt.termekid, t, tt.db))
                }
                // The sort is stable, so within one course and guest the lines keep the query
                // order. This keeps every guest's lines together under one heading in blokk.
                if (s.vendegbontas) lista.sortWith(compareBy({ it.t.kor_szam }, { it.t.vendeg }))
                val adat = stringtoprinterformat(blokk(b, s.printer, fejresz, lista, s.vendegbontas))
                // All items of a failed template are kept for a retry, not just the merged lines
                // that were printed.
                if (nyomtatas(ablak, adat, s.printer, s.peldany)) sikeres.add(s.printer.printernev)
                else { sikertelen.add(s.printer.printernev); sajat.forEach { maradnak.add(it.rendelesid) } }
            }

            // Storno items move from 1 to 2, so they are never printed on a storno ticket again.
            // Normal items move from 0 to 1.
            val jel = if (stornoblokk) "nyomt = 2" else "nyomt = 1"
            // a sikertelen blokk tételei nyomtatatlanok maradnak, a következő nyomtatás újra küldi őket
            for (tt in tetelek) if (tt.rendelesid !in maradnak) adatbazis.ExecuteNonQuery(DB2, "UPDATE rendeles SET $syncfelcase, $jel WHERE rendelesid = ?", tt.rendelesid)

            // When no template took any item, the answer stays 0, even though the items were
            // already marked above.
            if (sikeres.isEmpty() && sikertelen.isEmpty()) return valasz
            valasz.eredmeny = if (sikertelen.isEmpty()) 1 else 2
            if (sikeres.isNotEmpty()) valasz.sikeresnyomtatas = "Sikeres: " + sikeres.joinToString(", ")
            if (sikertelen.isNotEmpty()) valasz.sikeresnyomtatas = (valasz.sikeresnyomtatas + "\nSikertelen: " + sikertelen.joinToString(", ")).trim()
        } catch (ex: Exception) {
            // An exception reports failure. Items marked before the exception stay marked.
            valasz.eredmeny = 2
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return valasz
    }

    // Egy nyomtató blokkja: fejléc, vonal, tételek körönként (vendégenként), módosítók behúzva
    private fun blokk(b: FruitBeallitas, p: printertype, fejresz: String, lista: List<tetel>, vendegbontas: Boolean): String {
        // A body size of 32 halves the usable width and a size of 48 divides it by three, with
        // smaller indents. For example, with 42 characters, size 32 gives kar 21 and indent 4. Any
        // other value keeps 42 and 8.
        var kar = p.karakterszam
        var torzsbetu = betu1
        var behuzas = 8
        when (blokkmeret(b, 1) / 16) {
            2 -> { kar /= 2; torzsbetu = betu2; behuzas = 4 }
            3 -> { kar /= 3; torzsbetu = betu3; behuzas = 2 }
        }
        val s = StringBuilder(kodlap + leftalign)
        repeat(p.eleje_sor_szam) { s.append('\n') }
        // The header size is chosen from the first rendelesblokk entry, the same way as the body
        // size.
        s.append(when (blokkmeret(b, 0) / 16) { 2 -> betu2; 3 -> betu3; else -> betu1 })
        // The separator line always uses the printer's full karakterszam at normal size, whatever
        // the body size is.
        s.append(fejresz).append(betu1).append("-".repeat(max(0, p.karakterszam))).append('\n').append(sima).append(torzsbetu)
        var aktkor = -1
        var aktvendeg = -1
        for (tt in lista) {
            val t = tt.t
            // A course heading is printed whenever the course changes, skipping -1. It resets the
            // guest so each course repeats its guest headings.
            if (t.kor_szam != aktkor && t.kor_szam != -1) {
                s.append(centeralign + kiemelt + betu2 + App.szava("Fogás") + " " + t.kor_szam + ":" + "\n" + sima + leftalign + torzsbetu)
                aktkor = t.kor_szam
                aktvendeg = -1
            }
            // With guest splitting, a guest heading is printed each time the chair number changes
            // within the list order.
            if (vendegbontas && t.vendeg != aktvendeg) {
                s.append(kiemelt + App.szava("Vendég") + " " + t.vendeg + ":" + sima + "\n")
                aktvendeg = t.vendeg
            }
            t.darab = kds_asztal.dbszoveg(tt.db)
            // The quantity column is 6 wide, so the name wraps at kar - 6. For example, with kar
            // 42 names wrap at 36. The result is at least 1 so very narrow settings still print.
            val sorok = darabolas(t.nev + (if (t.kiszerelesnev.trim() != "") " " + t.kiszerelesnev else ""), max(1, kar - 6))
            // Only the first wrapped line carries the quantity. Continuation lines get six spaces
            // so the names stay aligned.
            for (k in sorok.indices) s.append((if (k == 0) t.darab else "").padEnd(6)).append(sorok[k]).append('\n')
            for (m in listOf(t.modositok, t.extra_modos)) if (m.trim() != "")
                // Modifiers and extra text are printed as separate indented blocks, each wrapped
                // to the width left after the indent. Blank ones are skipped.
                for (sor in darabolas(m, max(1, kar - behuzas))) s.append(" ".repeat(behuzas)).append(sor).append('\n')
        }
        // The ticket ends at normal size, then feeds vege_sor_szam blank lines before the cut.
        s.append(betu1)
        repeat(p.vege_sor_szam) { s.append('\n') }
        s.append(vag)
        return s.toString()
    }

    /** Szavanként sorokra tördel legfeljebb hossz karakterrel; a túl hosszú szót elvágja. */
    fun darabolas(szoveg: String, hossz: Int): List<String> {
        // For example, "ab cd efghij" at width 4 gives "ab", "cd", "efgh", "ij". Empty text gives
        // a single empty line, and the result is never empty.
        val sorok = ArrayList<String>()
        // Widths below 1 are treated as 1, so the cutting loop always makes progress.
        val h = max(1, hossz)
        var sor: String? = null
        for (szo0 in szoveg.split(' ')) {
            var szo = szo0
            // A word joins the current line only if the line plus a space plus the word still
            // fits.
            if (sor != null && sor.length + 1 + szo.length <= h) { sor += " $szo"; continue }
            if (sor != null) sorok.add(sor)
            // Words longer than the width are cut into full-width pieces. The remainder starts the
            // next line.
            while (szo.length > h) { sorok.add(szo.substring(0, h)); szo = szo.substring(h) }
            sor = szo
        }
        sorok.add(sor ?: "")
        return sorok
    }

    // Magyar ékezetes betűk a 852-es kódlapra (ESC t 18); minden más 0..255 kód változatlan bájt
    private val kodtabla = mapOf(
        'á' to 0xA0, 'é' to 0x82, 'í' to 0xA1, 'ó' to 0xA2, 'ö' to 0x94, 'ő' to 0x8B, 'õ' to 0x8B, 'ú' to 0xA3, 'ü' to 0x81, 'ű' to 0xFB, 'û' to 0xFB,
        'Á' to 0xB5, 'É' to 0x90, 'Í' to 0xD6, 'Ó' to 0xE0, 'Ö' to 0x99, 'Ő' to 0x8A, 'Õ' to 0x8A, 'Ú' to 0xE9, 'Ü' to 0x9A, 'Ű' to 0xEB, 'Û' to 0xEB)

    /**
     * The output has exactly one byte per character. Mapped accented letters use the table, other
     * codes below 256 are kept as they are, and anything else becomes '?'.
     */
    fun stringtoprinterformat(szoveg: String): ByteArray =
        ByteArray(szoveg.length) { i -> val c = szoveg[i]; (kodtabla[c] ?: if (c.code < 256) c.code else '?'.code).toByte() }

    /** Elküldi az adatot a nyomtatóra; hiba esetén (ha van ablak) Újra/Tovább kérdés, visszaszámlálással. */
    fun nyomtatas(ablak: Activity?, adat: ByteArray, p: printertype, peldany: Int): Boolean {
        // The sender is chosen once, so every retry uses the same transport, copy count and data.
        val kuld: () -> Boolean = when (p.tipus) {
            2, 3 -> KonyhanyomtatoTcpLambda(adat, p, peldany)
            4 -> KonyhanyomtatoKuldLambda(adat, peldany)
            else -> {
                globals.hiba("konyhanyomtato.nyomtatas: a(z) " + p.printernev + " (tipus " + p.tipus + ") nyomtatóra Androidról nem nyomtatható")
                return false
            }
        }
        while (true) {
            if (kuld()) return true
            // Retrying needs a live window, and it must run off the main thread. The countdown is
            // posted to the main looper while this thread blocks on the latch, so on the main
            // thread nothing could ever release it.
            if (ablak == null || ablak.isFinishing || Looper.myLooper() == Looper.getMainLooper()) return false
            val kesz = CountDownLatch(1)
            val tovabb = Ref.BooleanRef()
            val ido = Ref.IntRef()
            // The countdown starts at 10 seconds and is shown on the retry button. It is shared
            // with the tick runnable through IntRef.
            ido.element = 10
            val szoveg = App.szava("Nyomtatási hiba:") + " " + p.printernev + (if (p.tipus == 4) "\n" + androidnyomtato.hiba else "")
            val m = msg(ablak, szoveg, msgtipus.UjraTovabb, valaszfv = KonyhanyomtatoAblakLambda(tovabb, kesz))
            m.igenszoveg = App.szava("Újra") + " (" + ido.element + ")"
            m.ShowDialog()
            val h = Handler(Looper.getMainLooper())
            h.postDelayed(KonyhanyomtatoTickRunnable(kesz, ido, m, h), 1000)
            // Blocks until the dialog's answer or the tick runnable counts the latch down. If
            // tovabb is not set, the loop sends again.
            kesz.await()
            if (tovabb.element) return false
        }
    }

    /** Nyers adat TCP-n a nyomtató ip:port címére, peldany példányban. */
    fun tcpkuld(adat: ByteArray, p: printertype, peldany: Int): Boolean {
        return try {
            // use closes the socket on every path. A connection attempt times out after 5 s and
            // blocked socket reads after 10 s.
            Socket().use { s ->
                s.connect(InetSocketAddress(p.ip, p.port), 5000)
                s.soTimeout = 10000
                val ki = s.getOutputStream()
                // All copies are written back-to-back over the same connection, with at least one
                // copy.
                repeat(max(1, peldany)) { ki.write(adat) }
                ki.flush()
            }
            true
        } catch (ex: Exception) {
            globals.hiba("tcpkuld " + p.printernev + " " + p.ip + ":" + p.port + ": " + ex.message)
            false
        }
    }
}
