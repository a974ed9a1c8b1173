/*
 * Robolectric tests drive the hazhozszallitas screen and its helpers against a database that elo
 * rebuilds before each test, seeded with settings, one payment method, two couriers, one VAT row
 * and one product. Each test inserts rows with exec or tetel, calls screen methods directly in the
 * order a user would, and reads results back as numbers through szam. Work finished on another
 * thread is awaited by polling with kepernyo.var_. Stop actions queued in leallitani, such as the
 * osmszerver stub's, run in uto before the temp directory is removed.
 */
package hu.ixsavan.ixsavan

import android.graphics.Bitmap
import android.graphics.Canvas
import hu.ixsavan.ixsavan.stubs.osmszerver
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Delivery: phone order for a new customer, courier, closing, cash-up; scheduled order; Wolt delivered; geocoding. */
@RunWith(RobolectricTestRunner::class)
class HazhozszallitasTest {
    /**
     * createTempFile reserves a unique name; deleting the file and calling mkdirs turns that name
     * into a directory, which uto removes with everything in it.
     */
    private val tmp = File.createTempFile("hazhoz", "").also { it.delete(); it.mkdirs() }
    /**
     * Cleanup lambdas that tests add while running, run in uto in the order they were added.
     */
    private val leallitani = ArrayList<() -> Unit>()

    @Before
    fun elo() {
        // The static peldany and betoltve fields are reset by reflection before App.sqlitecheck
        // runs, so values left by an earlier test in the same JVM are not reused.
        for ((o, mezo, ertek) in listOf(Triple(adatbazis::class.java, "peldany", null), Triple(App::class.java, "betoltve", false)))
            o.getDeclaredField(mezo).apply { isAccessible = true }.set(null, ertek)
        App.szinkronszerv = null
        App.beallitasok = null
        App.sqlitecheck()
        // Settings are written to the table first and only take effect through the
        // App.beallitasbetolt call that follows.
        beallit("gepid" to "1", "futardij" to "1", "hazhozszallitas" to "1")
        App.beallitasbetolt()
        App.gepid = 1
        App.aktmunkanap = 7
        globals.userid = 1
        globals.forgalommezok = forgalommezoktype()
        exec("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, leadoba) VALUES (1, 'Keszpenz', 'Ft', 1)")
        exec("INSERT INTO hazhoz_futar (futarid, futarnev) VALUES (1, 'Futar Feri'), (2, 'Futar Gabor')")
        exec("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'C', 27)")
        exec("INSERT INTO termek (termekid, nev, afa_id) VALUES (10, 'Pizza', 1)")
    }

    @After
    fun uto() { leallitani.forEach { it() }; tmp.deleteRecursively() }

    private fun db() = adatbazis.kapcsolat()
    private fun exec(sql: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db(), sql, *p)
    private fun szam(sql: String, vararg p: Any?) = adatbazis.ExecuteScalar(db(), sql, *p)?.toDouble() ?: -1.0
    /**
     * INSERT OR REPLACE lets a test overwrite a key that elo already set, as cimGeokodolasTerkep
     * does before reloading settings.
     */
    private fun beallit(vararg p: Pair<String, String>) {
        for ((k, v) in p) exec("INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)", k, v)
    }
    // a tétel, ahogy a felütés menti
    private fun tetel(rid: Long, arid: Long, db: Double) =
        exec("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, termek_id, gep_id, termek_db, termek_ar, rafaertek, kor_szam) VALUES (?, ?, 'Pizza', 10, 1, ?, 1000, 27, 1)", rid, arid, db)

    @Test
    fun telefonosRendelesFutarLezarasRovancs() {
        exec("INSERT INTO hazhoz_futardij (futardijid, iranyitoszam, futardij) VALUES (1, '1051', 500)")
        val h = Robolectric.buildActivity(hazhozszallitas::class.java).setup().get()
        h.ujrendeles_Click()
        val u = h.ugyfelablak
        assertTrue(u.lathato)
        u.hunev_valt("Teszt Elek"); u.hutel_valt("+36301234567"); u.huvaros_valt("Budapest"); u.huirsz_valt("1051")
        u.huutca_valt("Nador utca"); u.huhazsz_valt("10")
        u.ok_Click()

        // customer, address and the courier fee of postcode 1051 on a new order of the delivery table (-gepid)
        assertEquals(1.0, szam("SELECT COUNT(*) FROM hazhoz_ugyfel WHERE nev = 'Teszt Elek' AND telefonszam = '+36301234567'"), 0.0)
        val cimid = szam("SELECT cimekid FROM hazhoz_cimek WHERE iranyitoszam = '1051' AND utca = 'Nador utca' AND hazszam = '10'").toLong()
        // asztal_id -1 with status NULL picks the new order created for this address by ok_Click.
        val id = szam("SELECT asztalrendelesid FROM asztal_rendeles WHERE hazhozcim_id = ? AND asztal_id = -1 AND status IS NULL", cimid).toLong()
        assertEquals(500.0, szam("SELECT hazhoz_futardij FROM asztal_rendeles WHERE asztalrendelesid = ?", id), 0.0)
        // The activity that ok_Click started is taken from the shadow, so the order screen is
        // built from that exact intent.
        val felutes = Robolectric.buildActivity(termekfelutes::class.java, shadowOf(h).nextStartedActivity).setup().get()
        // the order screen knows the delivery table and closes back to the delivery screen
        assertTrue(felutes.hazhozszallitase)
        felutes.bezar()
        assertEquals(hazhozszallitas::class.java.name, shadowOf(felutes).nextStartedActivity.component!!.className)
        // pending, with the items the order screen saved plus the fee
        tetel(1, id, 2.0)
        // The item was inserted directly, so the pending list has to be reloaded before it can
        // show it.
        h.fuggofeltolt()
        val f = h.fuggolista.single()
        assertEquals(h.szava("Új"), f.statusstr)
        // Two items at 1000 plus the 500 fee for postcode 1051 give 2 × 1000 + 500 = 2500.
        assertEquals(2500.0, f.osszeg, 0.0)
        // the list lays out its new row on drawing (Robolectric draws only on request)
        val kep = Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888))
        // The predicate draws the window again on each poll, because new rows are laid out only
        // during a draw.
        assertTrue(kepernyo.var_(5) { h.window.decorView.draw(kep); kepernyo.szovegek(h).any { "Teszt Elek" in it } })

        // courier sent, then closed in cash: invoice, payment, status 2
        h.elkuld(id, 1)
        assertEquals(h.szava("Kiszállítás alatt"), h.fuggolista.single().statusstr)
        h.lezaras(id, 1)
        assertEquals(2.0, szam("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", id), 0.0)
        assertEquals(2500.0, szam("SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", id), 0.0)
        assertEquals(2500.0, szam("SELECT SUM(rendkifiz_osszeg) FROM rendeles_kifizetes WHERE asztal_rendeles_id = ?", id), 0.0)
        assertTrue(h.fuggolista.isEmpty())
        assertEquals("Futar Feri", h.lezartlista.single().futarnev)

        // a second order for the other courier
        val id2 = h.ujrendeles(cimid, 300.0)
        tetel(2, id2, 1.0)
        h.elkuld(id2, 2)
        h.lezaras(id2, 1)

        // cash-up: the courier hands in the cash invoices less his fees, once
        h.lapvalt(5)
        h.rovancsfutar_valt(h.futarlista.indexOfFirst { it.futarid == 1L })
        // The first courier closed a 2500 invoice in cash and keeps his 500 fee, so 2500 − 500 =
        // 2000 is due.
        assertEquals(2000.0, h.rovancsleado, 0.0)
        h.rovancs_Click()
        assertEquals(2000.0, szam("SELECT SUM(osszeg) FROM hazhoz_futartranzakcio WHERE futar_id = 1 AND tipus = 2"), 0.0)
        // After the hand-in is saved, the same courier owes nothing more, so a second cash-up
        // cannot count the order again.
        assertEquals(0.0, h.rovancsleado, 0.0)
        h.rovancsfutar_valt(h.futarlista.indexOfFirst { it.futarid == 2L })
        // The second courier's 1300 invoice less his 300 fee gives 1000.
        assertEquals(1000.0, h.rovancsleado, 0.0)
        // paid half by card: only the cash part is handed in, the fee comes off once; each method counts the order once
        exec("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, leadoba) VALUES (2, 'Kartya', 'Ft', 0)")
        // The 1300 is split into 800 cash and 500 on method 2, whose leadoba is 0, so only the 800
        // should count toward the hand-in.
        exec("UPDATE rendeles_kifizetes SET rendkifiz_osszeg = 800 WHERE asztal_rendeles_id = ?", id2)
        exec("INSERT INTO rendeles_kifizetes (rendkifid, rendkifiz_osszeg, penznem, asztal_rendeles_id) VALUES (900, 500, 2, ?)", id2)
        h.rovancsfutar_valt(h.futarlista.indexOfFirst { it.futarid == 2L })
        // 800 in cash less the 300 fee gives 500, with the fee taken off once even though the
        // order now has two payment rows.
        assertEquals(500.0, h.rovancsleado, 0.0)
        assertEquals(listOf("1", "1"), h.rovancssorok.map { it.second })
    }

    @Test
    fun idozitettRendelesIdobenAktivalodik() {
        // Both rows are status 3 with mennyiido 30; row 1 starts in 10 minutes and row 2 in 2
        // hours, and the test expects only row 1 to become active.
        exec("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, gep_id, status, mennyiido, kezdoido) VALUES (1, -1, 1, 3, 30, datetime('now', 'localtime', '+10 minutes'))")
        exec("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, gep_id, status, mennyiido, kezdoido) VALUES (2, -1, 1, 3, 30, datetime('now', 'localtime', '+2 hours'))")
        hazhoz_netpincer_sync2.indit()
        // IFNULL treats a cleared status as 0. The poll is needed because the sync started by
        // indit runs on its own.
        assertTrue(kepernyo.var_(10) { szam("SELECT IFNULL(status, 0) FROM asztal_rendeles WHERE asztalrendelesid = 1") == 0.0 })
        assertEquals(3.0, szam("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 2"), 0.0)
    }

    @Test
    fun woltKezbesitettLezarul() {
        // as sync brings it: a Wolt order taken on this machine, its transaction now 'delivered'
        exec("INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, asztal_id, gep_id, status, hazhoz_tipus, rendeles_user_id) VALUES (5, 7, -1, 1, 1, 2, 1)")
        // Three items at 1000 give the 3000 that the invoice and payment must show.
        tetel(51, 5, 3.0)
        exec("INSERT INTO hazhoz_wolt (hazhozwoltid, asztal_rendeles_id, wolt_status, wolt_tran_status, details) VALUES (9, 5, 1, 'delivered', 'e30=')")
        hazhozwolt.woltfrissit(listOf(9L))
        // woltfrissit finishes asynchronously, so status 2 is polled for.
        assertTrue(kepernyo.var_(5) { szam("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 5") == 2.0 })
        assertEquals(3000.0, szam("SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = 5"), 0.0)
        assertTrue(szam("SELECT COUNT(*) FROM rendeles_szamlak_afa WHERE szamla_afaasztalrendelesid = 5") >= 1.0)
        // One item row is expected with fizetve holding 1000, the termek_ar that tetel wrote.
        assertEquals(1.0, szam("SELECT COUNT(*) FROM rendeles WHERE asztal_rendeles_id = 5 AND fizetve = 1000"), 0.0)
        assertEquals(3000.0, szam("SELECT rendkifiz_osszeg FROM rendeles_kifizetes WHERE asztal_rendeles_id = 5"), 0.0)
    }

    @Test
    fun cimGeokodolasTerkep() {
        // The stub answers both geocoding and map tile requests on port 18090. Its stop call is
        // queued so uto runs it even if an assert fails.
        val sz = osmszerver(18090).indit()
        leallitani += { sz.leallit() }
        sz.helyek.add(osmszerver.hely("1051", "Budapest", "Nador utca", "10", 47.501, 19.049))
        beallit("osmgeokod" to "http://127.0.0.1:18090", "osmcsempe" to "http://127.0.0.1:18090")
        // Settings are reloaded so that the two URLs just written are used.
        App.beallitasbetolt()
        exec("INSERT INTO hazhoz_ugyfel (ugyfelid, nev, leiras, telefonszam) VALUES (1, 'Teszt Elek', 'teszt elek', '+3630')")
        exec("INSERT INTO hazhoz_cimek (cimekid, ugyfel_id, iranyitoszam, varos, varosleiras, utca, utcaleiras, hazszam) VALUES (1, 1, '1051', 'Budapest', 'budapest', 'Nador utca', 'nador utca', '10')")
        val h = Robolectric.buildActivity(hazhozszallitas::class.java).setup().get()
        h.lapvalt(3)
        // On page 3, index 0 selects the only stored address, the one that geokod_Click sends to
        // the stub.
        h.beallcim_valt(0)
        h.geokod_Click()
        // Geocoding writes kord1 asynchronously, so the test polls until it is no longer NULL or
        // 0.
        assertTrue(kepernyo.var_(10) { szam("SELECT IFNULL(kord1, 0) FROM hazhoz_cimek WHERE cimekid = 1") != 0.0 })
        // kord1 and kord2 must equal the stub's two coordinates, in the order they were passed to
        // hely.
        assertEquals(47.501, szam("SELECT kord1 FROM hazhoz_cimek WHERE cimekid = 1"), 1e-9)
        assertEquals(19.049, szam("SELECT kord2 FROM hazhoz_cimek WHERE cimekid = 1"), 1e-9)
        h.terkep_Click()
        assertNotNull(h.terkepablak)
    }
}
