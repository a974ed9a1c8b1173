/*
 * Robolectric tests of VIP customer payment on the order screen's payment form and of settling
 * open VIP transactions in beallitasok. Each test starts from a fresh database, a felho cloud stub
 * that serves and updates a JSON file in a temp directory, and a nyomtatoszerver stub as the
 * invoice printer. The cloud file gives VIP 50 a balance and a leemeet value, plus two open
 * transactions. A sync service object is forced online so balance lookups reach the stub. Tests
 * click through the forms, poll with kepernyo.var_ for asynchronous work, and check both the
 * database and the balance read back from the stub's file.
 */
package hu.ixsavan.ixsavan

import com.google.gson.JsonParser
import hu.ixsavan.ixsavan.stubs.felho
import hu.ixsavan.ixsavan.stubs.nyomtatoszerver
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** VIP balance on the payment screen, payment from the VIP account, its limit, and settling open transactions in beallitasok. */
@RunWith(RobolectricTestRunner::class)
class VipTest {
    private lateinit var tmp: File
    private lateinit var cloud: felho
    private lateinit var nyomtato: nyomtatoszerver

    @Before
    fun elokeszit() {
        // Any open helper is closed before the static instance is cleared, so the next sqlitecheck
        // does not reuse the old connection.
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        tmp = kotlin.io.path.createTempDirectory("vip").toFile()
        val termek = "{\"termekid\": 100, \"termeknev\": \"Kola\", \"termeknev_teljes\": \"Kola\", \"termekar\": 1000, \"teljesar\": 1000, \"termekdarab\": 1, \"afaid\": 1, \"afa_ertek\": 27}"
        File(tmp, "felho.json").writeText("{\"vip\": {\"50\": {\"egyenleg\": 3000, \"leemeet\": 1000}}, \"tranzakciok\": [" +
            "{\"tranzakcioid\": \"901\", \"datum\": \"2026-12-01 12:00:00\", \"asztalrendeles_id\": \"301\", \"osszeg\": \"-1000\", \"termekek\": [$termek]}," +
            "{\"tranzakcioid\": \"902\", \"datum\": \"2026-12-02 12:00:00\", \"asztalrendeles_id\": \"302\", \"osszeg\": \"-1000\", \"termekek\": [$termek]}]}")
        // The stub reads and rewrites felho.json on port 18091, matching the felhocim setting
        // below.
        cloud = felho(File(tmp, "felho.json"), 18091).indit()
        nyomtato = nyomtatoszerver(0).indit()
        App.beallitasok = FruitBeallitas().apply {
            put("maxkockasor", "10"); put("maxkockaoszlop", "7"); put("gyorsgomb", "0,2"); put("csakborravalo", "1")
            put("felhocim", "http://127.0.0.1:18091/"); put("apikey", "k1")
        }
        App.gepid = 1; App.helyszin = 1; App.aktmunkanap = 7; globals.userid = 3
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO munkanap (munkanapid, status) VALUES (7, 0)")
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Italok', 0)")
        db.execSQL("INSERT INTO termek (termekid, nev, szulo, pult_lat1) VALUES (100, 'Kola', 10, 1)")
        // Kola sells at 500 in its base kiszereles, so every worked total below is a multiple of
        // 500.
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1)")
        db.execSQL("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev, alappenznem) VALUES (0, 'Készpénz', 'Ft', 'Ft', 1), (2, 'VIP', 'Ft', 'VIP', 1)")
        db.execSQL("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Vip Elek')")
        db.execSQL("INSERT INTO vip_ugyfel (ugyfelid, szemely_id) VALUES (50, 1)")
        adatbazis.ExecuteNonQuery(db, "INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Szamla', 2, ?, 42)", "127.0.0.1:" + nyomtato.helyiport)
        db.execSQL("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (1, 1)")
        App.modositokbetolt()
        // The forgalommezok counters are set to fixed starting values for the ids the app assigns
        // during the test.
        globals.forgalommezok = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10; vip_tranzakcio = 100 }
        // App.vipegyenleg asks the cloud only while the sync service is online
        val sz = szinkron()
        // The service is stopped so that only the online flag, set by reflection, matters.
        sz.SzinkronStop()
        szinkron::class.java.getDeclaredField("online").apply { isAccessible = true }.setInt(sz, 1)
        App.szinkronszerv = sz
    }

    @After
    fun vege() { cloud.leallit(); nyomtato.leallit(); App.szinkronszerv = null; tmp.deleteRecursively() }

    private fun ertek(sql: String, vararg p: Any?) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), sql, *p)
    /**
     * Reads the balance back from the file the cloud stub updates, so it shows what the app wrote
     * to the cloud.
     */
    private fun egyenleg() = JsonParser.parseString(File(tmp, "felho.json").readText()).asJsonObject
        .getAsJsonObject("vip").getAsJsonObject("50").get("egyenleg").asDouble

    /** Order of darab × 500 Ft for VIP 50, payment screen open with the balance loaded. */
    private fun vipfizetesnyit(darab: Int): termekfelutes {
        // The order screen is opened with these arguments before Robolectric builds the activity.
        termekfelutes.megnyit(App.context, -1, 5, 2, 1, 0, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        f.aktkategoria = 10
        // Category 10 is shown so that the Kola button exists in gombnezet.
        f.gombnezetkitesz()
        repeat(darab) { f.kocka_Click(f.gombnezet.first { it.termekid == 100L }) }
        f.vip_id = 50; f.viptipus = 0
        f.fizet_folytat(0)
        // The balance arrives asynchronously, and it must appear both in the form's field and on
        // screen.
        assertTrue(kepernyo.var_(10) { f.fizetesform?.vipegyenlegszoveg == "3000" })
        assertTrue(kepernyo.szovegek(f).any { it.contains("3000") })
        return f
    }

    @Test
    fun vipEgyenlegFizetesLimit() {
        // above balance + limit (4000): typed 4500 for a 4500 Ft order is refused, nothing is closed
        val f = vipfizetesnyit(9)
        val ff = f.fizetesform!!
        val vip = ff.penzgombok.indexOfFirst { it?.fizetoeszkozid == 2L }
        ff.penzgomb0_Click(vip)
        for (c in listOf("4", "5", "0", "0")) ff.szam1_Click(c)
        ff.nagyfizet_Click()
        // A predicate that is never true just waits out the whole period, giving a refused payment
        // time to show, or a wrongly accepted one time to save rows.
        kepernyo.var_(2) { false }
        assertEquals("0", ertek("SELECT COUNT(*) FROM rendeles_szamlak"))
        assertEquals(3000.0, egyenleg(), 0.001)

        // paying 500 Ft from the VIP account lowers the cloud balance and leaves an open VIP transaction
        val g = vipfizetesnyit(1)
        val gg = g.fizetesform!!
        val vip2 = gg.penzgombok.indexOfFirst { it?.fizetoeszkozid == 2L }
        gg.penzgomb0_Click(vip2)
        // The VIP button is pressed twice and no amount is typed, and the 500 total is then paid.
        gg.penzgomb0_Click(vip2)
        gg.nagyfizet_Click()
        // Completion is polled for on both the new transaction row and the fizetesfolyamatban
        // flag.
        assertTrue(kepernyo.var_(20) { ertek("SELECT COUNT(*) FROM vip_tranzakcio") == "1" && !g.fizetesfolyamatban })
        // 3000 − 500 = 2500 in the cloud file.
        assertTrue(kepernyo.var_(10) { egyenleg() == 2500.0 })
        // One row for customer 50, -500 and kiegyenlitendo 1, left open for later settlement.
        assertEquals("50|-500.0|1", ertek("SELECT ugyfel_id || '|' || osszeg || '|' || kiegyenlitendo FROM vip_tranzakcio"))
    }

    /** Settles the two open transactions of VIP 50 in cash on the settings screen. */
    private fun kiegyenlit(): beallitasok {
        val db = adatbazis.kapcsolat()
        // Local copies of the two cloud transactions, each -1000, type 3 and open.
        db.execSQL("INSERT INTO vip_tranzakcio (tranzakcioid, ugyfel_id, asztalrendeles_id, helyszin_id, osszeg, tranzakcio_tipus, kiegyenlitendo, datum) VALUES " +
            "(901, 50, 301, 1, -1000, 3, 1, '2026-12-01 12:00:00'), (902, 50, 302, 1, -1000, 3, 1, '2026-12-02 12:00:00')")
        // Every position of jogg is set to '1' before the settings screen is built.
        globals.jogg = "1".repeat(100)
        val b = Robolectric.buildActivity(beallitasok::class.java).setup().get()
        b.aktlap = 1
        b.vipugyfel_valaszt(50)
        assertEquals(2, b.tranzakciolista.count { it.nyitott })
        // Each transaction is clicked, so both open ones are selected for settlement.
        for (t in b.tranzakciolista) viptranzakcioKattintas(b, t)
        b.kiegyenlites_Click()
        assertTrue(kepernyo.var_(10) { b.vipform?.lathato == true })
        val v = b.vipform!!
        val kp = v.penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }
        v.penzgomb0_Click(kp)
        // The cash button is pressed twice, as on the payment screen, with no amount typed.
        v.penzgomb0_Click(kp)
        v.nagyfizet_Click()
        // The form is set to null once settlement finishes, which is what the poll waits for.
        assertTrue(kepernyo.var_(20) { b.vipform == null })
        return b
    }

    @Test
    fun nyitottTranzakciokKiegyenlitese() {
        val b = kiegyenlit()
        // Settling writes one type-2 row per open transaction, 2 × 1000 = 2000.
        assertEquals("2|2000.0", ertek("SELECT COUNT(*) || '|' || SUM(osszeg) FROM vip_tranzakcio WHERE tranzakcio_tipus = 2 AND ugyfel_id = 50"))
        // The balance rises by the settled 2000: 3000 + 2000 = 5000.
        assertEquals(5000.0, egyenleg(), 0.001)
        assertTrue(kepernyo.var_(10) { nyomtato.szovegek().any { it.contains("Kola") } })
        // The selection is cleared after settling.
        assertFalse(b.viptrankijelolt.isNotEmpty())
    }

    @Test
    fun kiegyenlitesNyugtajaHarmasTipusuNyomtaton() {
        // a type-3 printer is reached at its ip column, a plain host, on port 9100
        ServerSocket(9100, 1, InetAddress.getByName("127.0.0.2")).use { sz ->
            adatbazis.kapcsolat().execSQL("UPDATE printer SET tipus = 3, ip = '127.0.0.2' WHERE printerid = 1")
            kiegyenlit()
            // accept waits at most 10 seconds. readBytes then reads until the app closes its side.
            sz.soTimeout = 10000
            assertTrue(sz.accept().use { String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) }.contains("Kola"))
        }
    }
}
