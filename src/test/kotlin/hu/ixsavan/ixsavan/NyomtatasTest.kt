/*
 * Robolectric tests of kitchen ticket, receipt and invoice printing, and of detecting the built-in
 * printer, against a fresh database with two printers. Printer 1 is a network printer pointing at
 * a local nyomtatoszerver stub, and printer 2 is the SunmiPrinterService stub. Printer templates
 * send product 100 to printer 1 and product 101 to printer 2, and table 201 starts with one
 * round-1 item of each. Each test calls the printing code directly, then reads what the stubs
 * received: munkak waits for network jobs and sunmi decodes the built-in printer's buffers. The
 * database nyomt column shows which items were marked printed.
 */
package hu.ixsavan.ixsavan

import com.sunmi.peripheral.printer.SunmiPrinterService
import hu.ixsavan.ixsavan.stubs.nyomtatoszerver
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NyomtatasTest {
    /**
     * The kitchen printer stub, started fresh for each test on a free port and stopped in vege.
     */
    private lateinit var konyha: nyomtatoszerver

    @Before
    fun elokeszit() {
        // The cached database instance is dropped so that App.sqlitecheck starts from a new
        // database for this test.
        adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }.set(null, null)
        App.sqlitecheck()
        App.beallitasok = FruitBeallitas().apply { put("afabontasnyom", "1") }
        App.gepid = 1
        App.helyszin = 1
        globals.username = "Anna"
        // Port 0 lets the OS pick a free port; printer 1's ip column is built from helyiport
        // below.
        konyha = nyomtatoszerver(0).indit()
        // SunmiPrinterService keeps static state, so its state and captured output are reset for
        // each test.
        SunmiPrinterService.allapot = 1
        SunmiPrinterService.nyomtatott.clear()
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag')")
        db.execSQL("INSERT INTO termek (termekid, nev, csoport) VALUES (100, 'Gulyas', 1), (101, 'Limonade', 2)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles_id) VALUES (1000, 100, 1), (1010, 101, 1)")
        // The ip value has the form host:port, so printer 1 reaches the stub's port.
        adatbazis.ExecuteNonQuery(db, "INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Konyha', 2, ?, 42), (2, 'Pult', 4, NULL, 32)", "127.0.0.1:" + konyha.helyiport)
        db.execSQL("INSERT INTO printer_sablon (printersablonid, sablonnev, termek_id, valid) VALUES (1, 'Etelek', '100', 1), (2, 'Italok', '101', 1)")
        db.execSQL("INSERT INTO printer_sablon_tarsitas (tarsitasid, gep_id, sablon_id, printer_id, valid, tpeldany, tsorrend) VALUES (1, 1, 1, 1, 1, 1, 1), (2, 1, 2, 2, 1, 1, 2)")
        db.execSQL("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (1, 1)")
        db.execSQL("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, aktiv_kor) VALUES (201, 5, 1)")
        db.execSQL("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_id, ter_ki_id, termek_db, kor_szam, szek_id) VALUES (501, 201, 100, 1000, 2, 1, 1), (502, 201, 101, 1010, 1, 1, 1)")
    }

    @After
    fun vege() = konyha.leallit()

    /**
     * Polls every 20 ms for up to 3 seconds until n jobs have arrived, then returns all texts even
     * if fewer arrived, so a size assert shows the shortfall.
     */
    private fun munkak(n: Int): List<String> {
        val ig = System.currentTimeMillis() + 3000
        while (konyha.nyomtatott.size < n && System.currentTimeMillis() < ig) Thread.sleep(20)
        return konyha.szovegek()
    }

    /**
     * ISO-8859-1 maps each byte to one char, so control bytes and accented bytes survive for
     * contains checks.
     */
    private fun sunmi(): List<String> = SunmiPrinterService.nyomtatott.map { String(it, Charsets.ISO_8859_1) }

    @Test
    fun konyhaiBlokkSablononkentCsakAzUjTetelek() {
        // The kitchen ticket call for table 201, labelled with the table name; an eredmeny of 1
        // means it succeeded.
        val v = konyhanyomtato.konyhanyomtato(null, 201, "", false, false, "Terasz 5", false, 5)
        assertEquals(1, v.eredmeny)
        val k = munkak(1)
        assertEquals(1, k.size)
        // The network printer gets only the product 100 template's item, and product 101 goes to
        // the built-in printer.
        assertTrue(k[0].contains("Terasz 5") && k[0].contains("Gulyas adag") && !k[0].contains("Limonade"))
        assertEquals(1, sunmi().size)
        assertTrue(sunmi()[0].contains("Limonade") && sunmi()[0].contains("Terasz 5"))
        // After a successful print every item row has nyomt set, so MIN returns 1.
        assertEquals("1", adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT MIN(nyomt) FROM rendeles"))

        adatbazis.kapcsolat().execSQL("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_id, ter_ki_id, termek_db, kor_szam, szek_id) VALUES (503, 201, 100, 1000, 1, 1, 2)")
        konyhanyomtato.konyhanyomtato(null, 201, "", false, false, "Terasz 5", false, 5)
        val k2 = munkak(2)
        assertEquals(2, k2.size)
        // Only the new one-portion item 503 is on the second ticket; the two portions already
        // printed are not repeated.
        assertTrue(k2[1].contains("1     Gulyas") && !k2[1].contains("2     Gulyas"))
        // No new product 101 item was added, so the built-in printer gets no second ticket.
        assertEquals(1, sunmi().size)

        // a 2. kör tétele a következő kör blokkjáig vár
        adatbazis.kapcsolat().execSQL("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_id, ter_ki_id, termek_db, kor_szam, szek_id) VALUES (504, 201, 100, 1000, 3, 2, 1)")
        // The round-2 item is skipped while the order's aktiv_kor is 1, so nothing prints and
        // eredmeny is 0.
        assertEquals(0, konyhanyomtato.konyhanyomtato(null, 201, "", false, false, "Terasz 5", false, 5).eredmeny)
        // The same call with its fourth argument true does print the round-2 item.
        val kk = konyhanyomtato.konyhanyomtato(null, 201, "", true, false, "Terasz 5", false, 5)
        assertTrue(kk.eredmeny == 1 && kk.sikeresnyomtatas.contains("Sikeres"))
        assertTrue(munkak(3)[2].contains("3     Gulyas"))
    }

    @Test
    fun elerhetetlenNyomtatoSikertelen() {
        // The socket is closed as soon as its port is read, so connecting to that port should be
        // refused.
        val szabad = ServerSocket(0).use { it.localPort }
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "UPDATE printer SET ip = ? WHERE printerid = 1", "127.0.0.1:$szabad")
        // The built-in printer stub is put into state 4; the test expects this to make printing
        // there fail too.
        SunmiPrinterService.allapot = 4
        val v = konyhanyomtato.konyhanyomtato(null, 201, "", false, false, "Terasz 5", false, 5)
        // eredmeny 2 is the failure result.
        assertEquals(2, v.eredmeny)
        assertFalse(v.sikeresnyomtatas.contains("Sikeres"))
        // Neither item is marked printed, so a later call will send both again.
        assertEquals(listOf("501|0", "502|0"), adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT rendelesid, IFNULL(nyomt, 0) FROM rendeles ORDER BY rendelesid").use { c ->
            val l = ArrayList<String>()
            while (c.moveToNext()) l.add(c.getString(0) + "|" + c.getString(1))
            l
        })
    }

    @Test
    fun harmasTipusuHalozatiNyomtatoraIsNyomtat() {
        // A printer of type 3 must still be reached through its host:port ip, like type 2.
        adatbazis.kapcsolat().execSQL("UPDATE printer SET tipus = 3 WHERE printerid = 1")
        assertEquals(1, konyhanyomtato.konyhanyomtato(null, 201, "", false, false, "Terasz 5", false, 5).eredmeny)
        assertTrue(munkak(1).single().contains("Gulyas adag"))
    }

    @Test
    fun blokkforditasATermekEsKiszerelesNevetForditja() {
        // Language 2 translations for product 100 and for kiszereles 1; betolt must replace both
        // halves of the full name.
        adatbazis.kapcsolat().execSQL("INSERT INTO szavak (szavakid, tablanev, tablaid, nyelvid, forditas) VALUES (1, 'termek', 100, 2, 'Goulash'), (2, 'kiszereles', 1, 2, 'portion')")
        val grid = termekgridtype_alap()
        grid.termekek.add(termekgridtyp_alap().apply { termekid = 100; termekkiszerelesid = 1000; termeknev = "Gulyas"; kiszerelesnev = "adag"; termeknev_teljes = "Gulyas adag" })
        // The translated product and kiszereles names are expected joined with a space.
        assertEquals("Goulash portion", prior_blokkforditas.betolt(grid, 2).termeknev_teljes[0])
    }

    @Test
    fun nyugtaEsSzamlamasolat() {
        val t = termekgridtyp_alap().apply { termeknev = "Gulyas"; kiszerelesnev = "adag"; termekdarab = 2.0; teljesar = 1500.0; termekar = 1500.0 }
        val afa = afabonttype("").apply { afanev = "Etel (27%)"; netto = 2362.0; afa = 638.0; brutto = 3000.0; afa_ertek = 27.0 }
        // The VAT line adds up as 2362 net + 638 VAT = 3000 gross. The total is expected printed
        // with a space as thousands separator.
        assertTrue(szamlanyomtatas(null, 201, 1, adatbazis.kapcsolat(), listOf(afa), listOf(t), "NYUGTA", "", 0.0, 0.0, 0.0, 0, 0, 0,
            listOf(), 3000.0, 0.0, 0.0, 0, 0.0, null, 5, "Terasz 5", 0, 0))
        val n = munkak(1)[0]
        assertTrue(n.contains("NYUGTA") && n.contains("Gulyas adag") && n.contains("Etel (27%)") && n.contains("2362") && n.contains("3 000"))

        // A stored invoice row whose saved print image, VAT breakdown and total strings the copy
        // is rebuilt from.
        adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(), "INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, nyomtatkep, afabontas, vegossz, gep_id, datum) VALUES (7, 201, ?, ?, ?, 1, '2026-01-02 12:00:00')",
            "~1x~100~900~Palacsinta", "27%~~709~191~900", "900 Ft|Osszesen:")
        // a fejléc félkövér szava után a sima szó sima, a záró sortörés nem ismétli a sort
        adatbazis.kapcsolat().execSQL("INSERT INTO helyszin (helyszinid, fejlec) VALUES (1, '<p><b>Kis</b>vendeglo<br></p>')")
        // szamlanyomtatass is called on an Activity, so a plain one built by Robolectric is
        // enough.
        val ablak = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ablak.szamlanyomtatass("Terasz 5", 7, 201, 1, null)
        val m = munkak(2)[1]
        assertTrue(m.contains("Palacsinta") && m.contains("709") && m.contains("900 Ft"))
        // The bold word occurs once, so the closing <br> did not print the line a second time.
        assertEquals(1, Regex("Kis").findAll(m).count())
        // ESC ! 0 is the ESC/POS print-mode command with all flags cleared, so the word after the
        // bold one prints in normal style.
        assertTrue(m.contains("\u001B!\u0000vendeglo"))
    }

    @Test
    fun beepitettNyomtatoFelismerese() {
        SunmiPrinterService.papir = 2
        // twice, as after a restart: the printer row is added only once
        repeat(2) {
            // modul and the private felismeresfut flag are reset on each pass, as a restart would
            // leave them, so felismeres runs in full again.
            androidnyomtato.modul = 0
            androidnyomtato::class.java.getDeclaredField("felismeresfut").apply { isAccessible = true }.set(null, false)
            androidnyomtato.felismeres()
            val ig = System.currentTimeMillis() + 3000
            // Detection runs in the background: the loop polls modul for up to 3 seconds. The
            // extra 200 ms sleep gives time for the printer row to be written.
            while (androidnyomtato.modul == 0 && System.currentTimeMillis() < ig) Thread.sleep(20)
            Thread.sleep(200)
            assertEquals(1, androidnyomtato.modul)
        }
        // Exactly one row above the two seeded printers must exist after both passes, with type 4
        // and 48 characters per line.
        assertEquals(listOf("4|48"), adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT tipus, karakterszam FROM printer WHERE printerid > 2").use { c ->
            val l = ArrayList<String>()
            while (c.moveToNext()) l.add(c.getString(0) + "|" + c.getString(1))
            l
        })
    }
}
