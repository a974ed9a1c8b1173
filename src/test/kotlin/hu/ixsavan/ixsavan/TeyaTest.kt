/*
 * Checks card payments against the local server that teyafelho starts. Setup registers one client
 * with its secret and one store, issues a token pair, and points the app at the server through
 * settings. Those settings are held both in App.beallitasok and, for the tokens, in the settings
 * table. kartyasfizetes builds a one-line order and starts a card payment. The tests then poll the
 * database, the server's records and the screen with kepernyo.var_ while the payment runs in the
 * background.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.stubs.teyafelho
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The card terminal through its cloud stand-in: pairing on the settings screen; on the payment screen pay, cancel, token refresh, refund on storno. */
@RunWith(RobolectricTestRunner::class)
class TeyaTest {
    private lateinit var t: teyafelho
    /**
     * The first element is the access token and the second the refresh token, stored as teyaatoken
     * and teyartoken.
     */
    private lateinit var token: Pair<String, String>

    @Before
    fun elokeszit() {
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        t = teyafelho().indit()
        // This client id and secret match teyaclient_id and teyaclient_secret, so token requests
        // from the app are accepted.
        t.kliensek["kliens"] = "titok"
        t.uzletek.add(teyafelho.uzlet("store-1", "Étterem", "1000", "Budapest", "Fő utca 1."))
        token = t.tokenpar("kliens")
        App.beallitasok = FruitBeallitas().apply {
            put("maxkockasor", "10"); put("maxkockaoszlop", "7"); put("gyorsgomb", "0,1"); put("csakborravalo", "1")
            put("saltpayvisa", "2"); put("teyaapicim", t.cim); put("teyaidcim", t.cim); put("mydb", "etterem_26_5")
            put("teyaclient_id", "kliens"); put("teyaclient_secret", "titok"); put("teyaatoken", token.first); put("teyartoken", token.second)
            // teyatokentime is the current time in minutes, so the token counts as fresh.
            // fizetesMegszakitasTokenfrissitesStorno sets it to "0" to force a refresh.
            put("teyastore_id", "store-1"); put("teyaterminal_id", "term-1"); put("teyatokentime", ((System.currentTimeMillis() / 60000).toDouble()).toString())
        }
        App.gepid = 1; App.helyszin = 1; App.aktmunkanap = 7; globals.userid = 3
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO munkanap (munkanapid, status) VALUES (7, 0)")
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Italok', 0)")
        db.execSQL("INSERT INTO termek (termekid, nev, szulo, pult_lat1) VALUES (100, 'Kola', 10, 1)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1)")
        // Only fizetoeszkoz 1 has fpatkuld set, and it is the card payment the tests select.
        db.execSQL("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev, alappenznem, fpatkuld) VALUES (0, 'Készpénz', 'Ft', 'Ft', 1, 0), (1, 'Bankkártya', 'Ft', 'Ft', 1, 1)")
        // The token values are copied into the settings table so that the database and
        // App.beallitasok start equal. The refresh check then compares the two.
        for (k in listOf("teyaatoken", "teyartoken", "teyatokentime")) db.execSQL("UPDATE settings SET value = ? WHERE var = ?", arrayOf(App.beallitasok!!.ertek(k), k))
        App.modositokbetolt()
        // a dupla kattintás elleni védelem utolsó ideje statikus, a Robolectric órája pedig tesztenként újraindul
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.set(kattintasvedo, -1000L)
        globals.forgalommezok = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10 }
    }

    @After
    fun vege() { App.teyaform = null; t.leallit() }

    /**
     * Returns the first column of the first row, so counts are compared as strings such as "1".
     */
    private fun ertek(sql: String, vararg p: Any?) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), sql, *p)

    /** Order with one 500 Ft line, payment screen open, card chosen for the whole amount, "Fizetés" pressed. */
    private fun kartyasfizetes(): termekfelutes {
        termekfelutes.megnyit(App.context, -1, 5, 2, 1, 0, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        f.aktkategoria = 10
        f.gombnezetkitesz()
        f.kocka_Click(f.gombnezet.first { it.termekid == 100L })
        // fizet_folytat(0) opens the payment form for the whole order.
        f.fizet_folytat(0)
        val ff = f.fizetesform!!
        val kartya = ff.penzgombok.indexOfFirst { it?.fizetoeszkozid == 1L }
        ff.penzgomb0_Click(kartya)
        // Two taps on the card button put the full 500 on card, which the next assertion checks
        // before paying.
        ff.penzgomb0_Click(kartya)
        assertEquals(500.0, ff.fizeteslist.single { it.penznem == 1L }.osszeg, 0.001)
        ff.nagyfizet_Click()
        return f
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun parositasBeallitasokbol() {
        val b = Robolectric.buildActivity(beallitasok::class.java).setup().get()
        // var_ with a condition that is never true simply waits one second so that pending UI work
        // can finish.
        kepernyo.var_(1) { false }
        // a terminál beállításai a 2. lapon (a lapozás után a lap egyszer áll össze, nem újra és újra)
        assertTrue(kepernyo.kattint(b, ">"))
        assertTrue(kepernyo.var_(5) { "Teya párosítás" in kepernyo.szovegek(b) })
        assertTrue(kepernyo.kattint(b, "Teya párosítás"))
        assertTrue(kepernyo.kattint(b, "Belépés"))
        // a böngészőben megnyitott párosító link hagyja jóvá az eszközt
        assertTrue(kepernyo.var_(10) { shadowOf(b).peekNextStartedActivity() != null })
        // Fetching the pairing link approves the device on the server, as the browser would.
        java.net.URL(shadowOf(b).nextStartedActivity.data.toString()).readText()
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.kattint(b, "Token"))
        val p = b.teyaablak!!
        assertTrue(kepernyo.var_(10) { p.store_id.isNotEmpty() })
        // The single store the server listed is chosen before saving.
        p.aktstore = p.store_id.single().first
        kepernyo.var_(1) { false }
        assertTrue(kepernyo.kattint(b, "Mentés"))
        // Saving closes the pairing window and clears teyaablak.
        assertNull(b.teyaablak)
        assertEquals("store-1", ertek("SELECT value FROM settings WHERE var = 'teyastore_id'"))
        assertEquals(p.atoken, ertek("SELECT value FROM settings WHERE var = 'teyaatoken'"))
        assertTrue(t.tokenek.containsKey(p.atoken))
    }

    @Test
    fun fizetesMegszakitasTokenfrissitesStorno() {
        // Lejárt token: a fizetés előtt frissül, a régi tokennel a felhő 401-et adna.
        t.tokenek[token.first] = 0L
        App.beallitasok!!.put("teyatokentime", "0")
        val f = kartyasfizetes()
        // Polls for up to 30 seconds until one invoice exists and the payment flow has ended.
        assertTrue(kepernyo.var_(30) { ertek("SELECT COUNT(*) FROM rendeles_szamlak") == "1" && !f.fizetesfolyamatban })
        assertNotEquals(token.first, App.beallitasok!!.ertek("teyaatoken"))
        assertEquals(App.beallitasok!!.ertek("teyaatoken"), ertek("SELECT value FROM settings WHERE var = 'teyaatoken'"))
        val fiz = t.fizetesek.values.single()
        assertEquals("SUCCESSFUL", fiz.status)
        assertEquals(500, fiz.adat.getAsJsonObject("requested_amount").get("amount").asInt)
        // The terminal's transaction id is stored unchanged on the card payment row, and with a
        // "TEYA" prefix on the invoice.
        assertEquals(fiz.tranzakcio, ertek("SELECT rk_transzam FROM rendeles_kifizetes WHERE penznem = 1"))
        assertEquals("TEYA" + fiz.tranzakcio, ertek("SELECT fp_tranzakcioszam FROM rendeles_szamlak"))
        assertEquals("TEYA" + fiz.gateway, ertek("SELECT hp_tranzakcioszam FROM rendeles_szamlak"))

        // Stornó: a kártyás számla visszatérítése a felhőnek megy.
        val zarid = ertek("SELECT sz_asztal_rendeles_id FROM rendeles_szamlak")!!.toLong()
        val szamlakid = ertek("SELECT szamlakid FROM rendeles_szamlak")!!.toLong()
        // The final true routes the card part of the voided invoice to the server as a refund.
        szamlastornomunka(f, zarid, szamlakid, true).vegrehajt(0)
        val v = t.visszateritesek.single()
        assertEquals(fiz.gateway, v.gateway)
        // The refund is sent in hundredths: 500 × 100 = 50000.
        assertEquals(50000, v.osszeg)
    }

    @Test
    fun megszakitottFizetesNyitvaHagyja() {
        // With no terminal reply set, the payment stays pending, so it can be cancelled from the
        // window.
        t.terminalvalasz = null
        val f = kartyasfizetes()
        assertTrue(kepernyo.var_(10) { t.fizetesek.isNotEmpty() && App.teyaform != null })
        assertTrue(kepernyo.kattint(f, "Mégsem"))
        // The server marks the payment CANCELLED, and the window then offers a way back.
        assertTrue(kepernyo.var_(10) { t.fizetesek.values.single().status == "CANCELLED" && App.teyaform?.visszalathato == true })
        assertTrue(kepernyo.kattint(f, "Vissza"))
        assertTrue(kepernyo.var_(10) { !f.fizetesfolyamatban })
        assertNull(App.teyaform)
        // A cancelled payment leaves no invoice and no payment rows.
        assertEquals("0", ertek("SELECT COUNT(*) FROM rendeles_szamlak"))
        assertEquals("0", ertek("SELECT COUNT(*) FROM rendeles_kifizetes"))
        assertEquals(0, f.fizetesform!!.sikeresfizetes)
    }
}
