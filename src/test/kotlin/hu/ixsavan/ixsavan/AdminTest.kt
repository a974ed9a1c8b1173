/*
 * Robolectric tests that drive the admin screen through opening and closing a workday and shift,
 * entering exchange rates, closing the day on a stubbed cash register, building the daily closing
 * report with its filter and payouts, and cancelling invoices. elokeszit runs before each test and
 * resets the shared database helper, the machine and user globals and the settings. The helpers
 * open a day and shift first and only then insert orders, because the inserted rows take their day
 * id from App.aktmunkanap. Amounts are compared as formatted strings, so the expected values go
 * through the same formatting as the screen.
 */
package hu.ixsavan.ixsavan

import android.graphics.Bitmap
import android.graphics.Canvas
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AdminTest {
    private val db get() = adatbazis.kapcsolat()

    @Before
    fun elokeszit() {
        // The helper singleton is closed and set to null by reflection, so each test starts
        // without the helper a previous test left open.
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        App.gepid = 1
        // szum_nyomtat starts as 21 ones, so every summary flag is on until a test switches one
        // off.
        App.beallitasok = FruitBeallitas().apply { put("gepid", "1"); put("szum_nyomtat", "1".repeat(21)) }
        globals.forgalommezok = forgalommezoktype().apply { asztal_rendeles = 1000; rendeles = 1000; rendeles_szamlak = 1000; asztal_rendeles_szamlak = 1000
            rendeles_szamlak_afa = 1000; rendeles_kifizetes = 1000; borravalo = 1000; kifizetesek = 1000 }
        globals.userid = 1
        globals.username = "Teszt"
        globals.jogg = "1".repeat(100)
        App.munkanapfeltolt()
        // a dupla kattintás elleni védő órája tesztenként újraindul (Robolectric óra)
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.set(kattintasvedo, -1000L)
    }

    private fun exec(sql: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db, sql, *p)

    /**
     * kepernyo.var_ is asserted here, so a condition that never becomes true fails the test
     * instead of being ignored.
     */
    private fun var_(kesz: () -> Boolean) = assertTrue(kepernyo.var_(10, kesz))

    /**
     * The workday and shift are opened through the click handlers directly, without going through
     * the UI.
     */
    private fun nyitottadmin(): admin {
        val a = Robolectric.buildActivity(admin::class.java).setup().get()
        a.munkanapnyitas_Click()
        a.muszaknyitas_Click()
        // a nyitás után az admin bezárul; a további lépések egy újonnan nyitott adminon futnak
        return Robolectric.buildActivity(admin::class.java).setup().get()
    }

    // két fizetett rendelés a nyitott munkanapon: 2 x 1000 Ft, 27%-os termék, egyik készpénz, másik kártya
    private fun ketrendeles() {
        // Seeds one VAT rate of 27, one product that uses it, and payment methods 0 and 1 for the
        // two orders below.
        exec("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'AFA', 27)")
        exec("INSERT INTO termek (termekid, afa_id) VALUES (1, 1)")
        exec("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev) VALUES (0, 'Keszpenz', 'Ft'), (1, 'Kartya', 'Ft')")
        // Orders 501 and 502 each get 2 items at 1000, a 2000 invoice and a 2000 payment; n - 1
        // pays 501 with method 0 and 502 with method 1.
        for (n in 1..2) {
            val id = 500 + n
            exec("INSERT INTO asztal_rendeles (asztalrendelesid, munkanap_id, gep_id, rendeles_user_id, kezdoido) VALUES (?, ?, 1, 1, ?)", id, App.aktmunkanap, globals.curtime())
            exec("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_id, termek_db, termek_ar, fizetett_ar, fizetve) VALUES (?, ?, 1, 2, 1000, 1000, 1000)", id, id)
            exec("INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, munkanap_id, szamla_vegosszeg, datum, gep_id, user_id) VALUES (?, ?, ?, 2000, ?, 1, 1)", id, id, App.aktmunkanap, globals.curtime())
            exec("INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (?, ?, ?)", id, id, id)
            exec("INSERT INTO rendeles_kifizetes (rendkifid, szamlak_id, asztal_rendeles_id, penznem, rendkifiz_osszeg) VALUES (?, ?, ?, ?, 2000)", id, id, id, n - 1)
        }
    }

    /**
     * ertek takes the first row whose oszlop2a equals the label; first throws when there is none,
     * and that fails the test.
     */
    private fun sorok(a: admin) = a.csoportok.flatMap { it.sorok }
    private fun ertek(a: admin, cimke: String) = sorok(a).first { it.oszlop2a == cimke }.oszlop2bb
    private fun ft(x: Double) = globals.szamformaz(x) + App.alappenznem

    @Test
    fun munkanapesmuszak_nyitasa_asztalterkepre_visz_zarasa_lezarja() {
        val a = Robolectric.buildActivity(admin::class.java).setup().get()
        // The condition is always false, so this call always waits its full time and only serves
        // as a pause for the UI to settle; its result is not checked.
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.kattint(a, App.szava("Munkanap nyitás")))
        var_ { App.szava("Műszak nyitás") in kepernyo.szovegek(a) }
        // a Compose a rajzoláskor rendezi el az új gombot; Robolectricben ez kérésre történik
        a.window.decorView.draw(Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)))
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.kattint(a, App.szava("Műszak nyitás")))
        var_ { App.aktmuszak != -1L }
        assertTrue(App.aktmunkanap != -1L && App.aktmuszak != -1L)
        // Opening the shift must start the table map and finish the admin screen.
        val terkep = shadowOf(a).nextStartedActivity
        assertEquals(asztalterkep::class.java.name, terkep.component?.className)
        assertTrue(a.isFinishing)

        // nyitott műszakkal az asztaltérkép felső sávja nyitja az admint (admin jog), ott zárul a műszak és a munkanap
        val t = Robolectric.buildActivity(asztalterkep::class.java, terkep).setup().get()
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.kattint(t, App.szava("Admin")))
        val b = Robolectric.buildActivity(admin::class.java, shadowOf(t).nextStartedActivity).setup().get()
        kepernyo.var_(1) { false }
        val nap = App.aktmunkanap
        val muszak = App.aktmuszak
        assertTrue(kepernyo.kattint(b, App.szava("Műszak zárás")))
        var_ { App.aktmuszak == -1L }
        assertTrue(kepernyo.kattint(b, App.szava("Munkanap zárás")))
        var_ { App.aktmunkanap == -1L }
        // The day id and the shift id are both looked up in munkanap, and each must have status 1
        // and a closing time.
        for (id in listOf(nap, muszak)) {
            assertEquals("1", adatbazis.ExecuteScalar(db, "SELECT status FROM munkanap WHERE munkanapid = ?", id))
            assertNotNull(adatbazis.ExecuteScalar(db, "SELECT zaras_ido FROM munkanap WHERE munkanapid = ?", id))
        }
    }

    @Test
    fun munkanap_arfolyama_a_panelen_es_tovabb_a_kaszino_vendegkepernyore() {
        // Only method 3 is not the base currency, so only it should get an exchange-rate field.
        exec("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, alappenznem) VALUES (0, 'Keszpenz', 'Ft', 1), (3, 'Euro', 'Eu', 0)")
        App.beallitasok!!.put("kaszinolink", "1")
        val a = Robolectric.buildActivity(admin::class.java).setup().get()
        a.munkanapnyitas_Click()
        a.muszaknyitas_Click()
        // a belépéssel azonos cél: kaszinós gépen a vendégképernyő
        assertEquals(kaszinovendeg::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // csak a nem alappénznem fizetőeszköz kap árfolyamot; a beírt árfolyam a munkanaphoz kerül, a fizetés innen olvassa
        val b = Robolectric.buildActivity(admin::class.java).setup().get()
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.szovegek(b).let { "Euro:" in it && "Keszpenz:" !in it })
        // Two saves in a row, the second with a comma decimal; the single concatenated row below
        // shows that the second value replaced the first and was stored as 395.5.
        for (ertek in listOf("400", "395,5")) {
            assertTrue(kepernyo.ir(b, ertek, "Euro:"))
            kepernyo.var_(1) { false }
            assertTrue(kepernyo.kattint(b, App.szava("Mentés")))
            kepernyo.var_(1) { false }
        }
        assertEquals("${App.aktmunkanap}/3/395.5", adatbazis.ExecuteScalar(db, "SELECT group_concat(munkanap_id || '/' || fizetoeszkoz_id || '/' || arfolyam) FROM munkanap_arfolyam"))
        assertEquals(395.5, App.euroar!!, 0.001)
    }

    @Test
    fun munkanapzaras_penztargepen_a_gep_nelkul_lezart_rendelest_kiuti() {
        // The stubbed cash register is stopped in finally, so a failed assertion does not leave it
        // running.
        val g = hu.ixsavan.ixsavan.stubs.penztargep(0).indit()
        try {
            val a = nyitottadmin()
            ketrendeles()
            exec("UPDATE rendeles SET rafaertek = 27")
            // Only order 501 gets a cash-register error entry, so at closing only 501 should be
            // sent as a receipt and 502 should keep a null transaction number.
            exec("INSERT INTO fruitlog (fruitlogid, munkanap_id, asztal_rendeles_id, tipus, field2) VALUES (9, ?, 501, 'PenztarGepHiba', '0')", App.aktmunkanap)
            App.beallitasok!!.apply { put("penztartipus", "3"); put("vonalkodpenztarport", g.cim) }
            a.munkanapzaras_Click()
            var_ { App.aktmunkanap == -1L }
            val n = g.nyugtak.single()
            // The single receipt line, after its first field, carries the collective item for rate
            // 27, quantity 1, amount 2000 and rate 27.
            assertEquals(listOf("GYUJTO 27", "1", "2000", "27"), n.tetelek().single().drop(1))
            assertEquals(n.szam, adatbazis.ExecuteScalar(db, "SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE szamlakid = 501"))
            assertEquals(null, adatbazis.ExecuteScalar(db, "SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE szamlakid = 502"))
            assertTrue(!g.napnyitva && g.napszam == 2)
        } finally { g.leallit() }
    }

    @Test
    fun napizaras_bevetel_afa_fizetoeszkozok_szuro_es_kifizetes() {
        val a = nyitottadmin()
        ketrendeles()
        a.adminfomenu_SelectionChange(1)
        var_ { a.csoportok.isNotEmpty() && !a.napizarasfut }
        // Two orders of 2 x 1000 give 4000 in products.
        assertEquals(ft(4000.0), ertek(a, App.szava("Termékek:")))
        // ÁFA: 4000 bruttó, 850 áfa, 3150 nettó
        val s = sorok(a)
        // The row after the VAT label holds net, VAT and gross: 4000 x 27 / 127 is about 850.39,
        // shown as 850, which leaves 3150 net.
        val afasor = s[s.indexOfFirst { it.oszlop2a == "AFA (27%)" } + 1]
        assertEquals(listOf(ft(3150.0), ft(850.0), ft(4000.0)), listOf(afasor.oszlop3a, afasor.oszlop3b, afasor.oszlop3c))
        for (nev in listOf("Keszpenz", "Kartya"))
            // Each payment method got one 2000 payment.
            assertEquals(globals.szamformaz(2000.0) + " Ft", s[s.indexOfFirst { it.oszlop2a == nev } + 1].oszlop3b)
        assertTrue(a.csoportok.any { cs -> cs.fajta == 1 && cs.sorok.any { it.oszlop1 == App.szava("Fizetőeszközök:") } })

        // a szűrő kikapcsolja a pénznemenkénti blokkot (0. jelző)
        val szuro = napizarasszuro(a) { if (it) a.napizarasbetolt() }
        szuro.szumma_1_Click(0)
        szuro.okgomb_Click()
        var_ { !a.napizarasfut && a.csoportok.isNotEmpty() }
        assertFalse(sorok(a).any { it.oszlop1 == App.szava("Fizetőeszközök:") })
        // The saved setting must now start with 0, so the filter persists its flags.
        assertTrue(adatbazis.ExecuteScalar(db, "SELECT value FROM settings WHERE var = 'szum_nyomtat'")!!.startsWith("0"))

        // kifizetés rögzítése, és megjelenik a napi zárásban
        a.adminfomenu_SelectionChange(2)
        // A payout of 500 is recorded, and the report total is then 4000 - 500 = 3500.
        a.kifosszeg = "500"
        a.kifatvevo = "Szallito"
        a.kifizetesmentes_Click()
        assertEquals(1, a.kifizlista.size)
        assertEquals("Szallito", a.kifizlista[0].atvevo)
        a.napizarasbetolt()
        var_ { !a.napizarasfut }
        assertEquals(ft(500.0), ertek(a, App.szava("Kifizetések:")))
        assertEquals(ft(3500.0), sorok(a).filter { it.oszlop2a == App.szava("Összesen:") }.first().oszlop2bb)
    }

    @Test
    fun napizaras_ket_szamlaval_fizetett_rendeles_forgalma_szemelyenkent() {
        val a = nyitottadmin()
        ketrendeles()
        exec("INSERT INTO user (userid, nev) VALUES (1, 'Teszt')")
        exec("UPDATE rendeles SET user_id = 1")
        // az 501-es rendelés két számlán: 1000 + 1000 Ft
        exec("UPDATE rendeles_szamlak SET szamla_vegosszeg = 1000 WHERE szamlakid = 501")
        exec("INSERT INTO rendeles_szamlak (szamlakid, sz_asztal_rendeles_id, munkanap_id, szamla_vegosszeg, datum, gep_id, user_id) VALUES (503, 501, ?, 1000, ?, 1, 1)", App.aktmunkanap, globals.curtime())
        exec("INSERT INTO asztal_rendeles_szamlak (asztrend_szamlak, x_asztal_rendeles_id, x_rendeles_szamlak_id) VALUES (503, 501, 503)")
        a.adminfomenu_SelectionChange(1)
        var_ { a.csoportok.isNotEmpty() && !a.napizarasfut }
        val s = sorok(a)
        val cim = s.indexOfFirst { it.oszlop2a == App.szava("Felütések szerint:") }
        // The first row named Teszt after the heading is the person row, and the amount sits in
        // the row that follows it.
        assertEquals(ft(4000.0), s[s.withIndex().first { it.index > cim && it.value.oszlop2a == "Teszt" }.index + 1].oszlop3a)
    }

    @Test
    fun szamlastorno_negalt_sorokat_ir_es_csak_kerésre_nyit_uj_asztalt() {
        val a = nyitottadmin()
        ketrendeles()
        // A lambda, so each call counts the table orders again.
        val asztalok = { adatbazis.ExecuteScalarLong(db, "SELECT COUNT(*) FROM asztal_rendeles") }

        // A null from ellenoriz means the cancellation is allowed; vegrehajt(0) adds only the
        // cancelling table order, so the count goes from 2 to 3.
        val m = szamlastornomunka(a, 501, 501, true)
        assertEquals(null, m.ellenoriz())
        m.vegrehajt(0)
        assertEquals(3L, asztalok())
        // a sikertelen online storno nem hagyja ott az XML-jét, így újrapróbálható
        assertTrue(szamlazz.mappa().list()!!.none { it.endsWith("_storno.xml") })
        val storno = adatbazis.ExecuteScalarLong(db, "SELECT szamlakid FROM rendeles_szamlak WHERE sstorno_id = 501")
        // The cancelling invoice, its items and its payment all carry the negated amounts, -2000
        // and -2 items.
        assertEquals(-2000.0, adatbazis.ExecuteScalar(db, "SELECT szamla_vegosszeg FROM rendeles_szamlak WHERE szamlakid = ?", storno)!!.toDouble(), 0.001)
        assertEquals(storno, adatbazis.ExecuteScalarLong(db, "SELECT sstorno_id FROM rendeles_szamlak WHERE szamlakid = 501"))
        val stornoasztal = adatbazis.ExecuteScalarLong(db, "SELECT asztalrendelesid FROM asztal_rendeles WHERE astorno_id = 501")
        assertEquals(-2.0, adatbazis.ExecuteScalar(db, "SELECT termek_db FROM rendeles WHERE asztal_rendeles_id = ?", stornoasztal)!!.toDouble(), 0.001)
        assertEquals(-2000.0, adatbazis.ExecuteScalar(db, "SELECT rendkifiz_osszeg FROM rendeles_kifizetes WHERE rstorno_id = 501")!!.toDouble(), 0.001)
        // The same invoice cannot be cancelled twice once sstorno_id is set.
        assertTrue(szamlastornomunka(a, 501, 501, true).ellenoriz() != null)

        // kérésre (ujrafelut = 2) a tételek új, nyitott asztalra kerülnek
        szamlastornomunka(a, 502, 502, true).vegrehajt(2)
        // With 2 a new open table order is added besides the cancelling one, 3 + 2 = 5; it is the
        // only one without astorno_id outside 501 and 502.
        assertEquals(5L, asztalok())
        assertEquals(1L, adatbazis.ExecuteScalarLong(db, "SELECT COUNT(*) FROM asztal_rendeles WHERE astorno_id IS NULL AND asztalrendelesid NOT IN (501, 502)"))
    }
}
