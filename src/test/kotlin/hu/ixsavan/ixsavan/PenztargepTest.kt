/*
 * Robolectric tests for the fiscal register path through priorcash and priorcashkozos. Each test
 * resets the database and starts a local penztargep server, then points vonalkodpenztarport at its
 * address with penztartipus 3. The paid order 201 and bill 1 totalling 1600 are what eladas,
 * storno and maradekkiutes act on. The server records receipts and stornos and can be told to
 * answer with an error, and the tests compare this with rendeles_szamlak and fruitlog.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.stubs.penztargep
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PenztargepTest {
    /**
     * The test reads and sets nyugtak, stornok, kovetkezohiba, napnyitva and napszam on it.
     */
    private lateinit var g: penztargep

    @Before
    fun elo() {
        adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }.set(null, null)
        App.sqlitecheck()
        g = penztargep(0).indit()
        // g.cim is only known after indit, so the settings are built after the server starts.
        App.beallitasok = FruitBeallitas().apply { put("penztartipus", "3"); put("vonalkodpenztarport", g.cim) }
        App.gepid = 1
        App.helyszin = 1
        App.aktmunkanap = 1
        globals.forgalommezok = forgalommezoktype()
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, munkanap_id, status) VALUES (201, 5, 1, 2)")
        // Order 201 is closed (status 2) in workday 1. Its rows are 2 x 600 at 27% and 1 x 400 at
        // 5%, summing to the bill total and the cash payment of 1600.
        db.execSQL("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_id, termek_db, fizetve, fizetett_ar, rafaertek) VALUES (501, 201, 100, 2, 1000, 600, 27), (502, 201, 101, 1, 1000, 400, 5)")
        db.execSQL("INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, szamla_vegosszeg, munkanap_id) VALUES (1, 201, 1600, 1)")
        db.execSQL("INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id) VALUES (1, 1600, 0, 201)")
    }

    @After
    fun uto() = g.leallit()

    private fun tetel(nev: String, darab: Double, ar: Double, afa: Double) = termekgridtyp().apply {
        termeknev_teljes = nev; termekdarab = darab; termekar = ar; teljesar = ar; afa_ertek = afa
    }

    /**
     * Cash in currency 0 at rate 1.0.
     */
    private fun keszpenz(osszeg: Double) = listOf(fizetestype().apply { penznem = 0; this.osszeg = osszeg; arfolyam = 1.0 })

    /**
     * Gross per VAT rate: 27% is 1200 (2 x 600) and 5% is 400.
     */
    private fun afak() = listOf(afabonttype("").apply { afa_ertek = 27.0; brutto = 1200.0 }, afabonttype("").apply { afa_ertek = 5.0; brutto = 400.0 })

    private fun eladas(): prioreladasvalasztype {
        val grid = termekgridtype_alap()
        grid.termekek.addAll(listOf(tetel("Gulyás", 2.0, 600.0, 27.0), tetel("Lángos", 1.0, 400.0, 5.0)))
        return priorcash.eladas(grid, keszpenz(1600.0), afak(), 1600.0, "", 0.0, 0.0, "Terasz 5", 0, mutableListOf(), 0.0, null, 0, 1, null)
    }

    /**
     * After a sale this holds "transaction|yyyyMMdd", and after maradekkiutes the plain receipt
     * number.
     */
    private fun tranzakcioszam() = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE szamlakid = 1")

    @Test
    fun keszpenzesEladasEsStorno() {
        val v = eladas()
        assertEquals(1, v.siker)
        val n = g.nyugtak.single()
        assertEquals(v.transzam, n.szam)
        // Accents are dropped on the register (Gulyás becomes Gulyas); drop(1) skips each line's
        // first field.
        assertEquals(listOf("Gulyas", "2", "600", "27"), n.tetelek()[0].drop(1))
        assertEquals(listOf("Langos", "1", "400", "5"), n.tetelek()[1].drop(1))
        // A single payment line with P for cash and amount 1600.
        assertEquals(listOf("P", "1600", "1"), n.fizetesek().single().drop(1))
        // a sikeres eladás tranzakciószáma a helyi számlára kerül (vipfizetes: eladas -> vipkiegyenlitesprior)
        priorcashkozos.vipkiegyenlitesprior(adatbazis.kapcsolat(), 201, 1600.0, v.transzam)
        // The stored date part is today in yyyyMMdd, so the check assumes the day does not change
        // during the run.
        val nap = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        assertEquals(v.transzam + "|" + nap, tranzakcioszam())

        // priortranbont splits the stored value back into transaction number and date for storno.
        val (tran, datum) = priorcashkozos.priortranbont(tranzakcioszam()!!, "")
        val s = priorcash.storno(tran, datum, null, 2)
        assertEquals(1, s.siker)
        assertEquals(s.transzam, g.stornok.single().szam)
        // The original receipt on the server is flagged as cancelled.
        assertTrue(n.stornozva)
        // már sztornózott nyugta: a helyi stornó mehet tovább (siker 2)
        assertEquals(2, priorcash.storno(tran, datum, null, 2).siker)
    }

    @Test
    fun penztargepHibaUjraEsMaradekkiutes() {
        // The szinkronallapot activity is where the error dialog of eladas becomes visible.
        val ablak = Robolectric.buildActivity(szinkronallapot::class.java).setup().get()
        g.kovetkezohiba = "F093"
        var v: prioreladasvalasztype? = null
        // eladas blocks until the dialog is answered, so it runs on its own thread while the test
        // drives the screen.
        val t = Thread { v = eladas() }.apply { start() }
        // Waits up to 10 s for the error code in the visible texts, then presses the button by its
        // translated label.
        assertTrue(kepernyo.var_(10) { kepernyo.szovegek(ablak).any { it.contains("F093") } })
        kepernyo.kattint(ablak, App.szava("Újra"))
        assertTrue(kepernyo.var_(10) { !t.isAlive })
        assertEquals(0, v!!.siker)
        assertEquals(1, v!!.ujra)
        // Even after Újra the sale ends with siker 0 and ujra 1, a PenztarGepHiba row with field2
        // 1 is logged, and no receipt exists.
        assertEquals("1", adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT field2 FROM fruitlog WHERE tipus = 'PenztarGepHiba'"))
        assertEquals(0, g.nyugtak.size)

        // a hiba után pénztárgép nélkül lezárt rendelés a maradékkiütéssel kerül a gépre
        adatbazis.kapcsolat().execSQL("INSERT INTO fruitlog (fruitlogid, munkanap_id, asztal_rendeles_id, tipus, field2) VALUES (9, 1, 201, 'PenztarGepHiba', '0')")
        val m = priorcash.maradekkiutes()
        assertEquals(1, m!!.siker)
        val n = g.nyugtak.single()
        // One GYUJTO line per VAT rate with quantity 1: 1200 = 2 x 600 from row 501 at 27% and 400
        // from row 502 at 5%.
        assertEquals(setOf(listOf("GYUJTO 27", "1", "1200", "27"), listOf("GYUJTO 5", "1", "400", "5")), n.tetelek().map { it.drop(1) }.toSet())
        assertEquals(n.szam, tranzakcioszam())
        // The register day is closed afterwards and its number advanced to 2.
        assertTrue(!g.napnyitva && g.napszam == 2)
        // A second call has nothing left to send, so it must not report siker 1.
        assertEquals(null, priorcash.maradekkiutes()?.takeIf { it.siker == 1 })
    }
}
