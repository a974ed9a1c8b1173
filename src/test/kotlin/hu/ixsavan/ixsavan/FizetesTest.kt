/*
 * Exercises the payment screen fizetes, opened from termekfelutes for table 5. Each test starts
 * from a new database holding Kola at 500 with 27% VAT and Sor at 803 with 5%, along with forint,
 * card and euro payment means and their day rates. A test builds the order through fizetesnyit,
 * presses buttons through the fizetes handlers, and then checks the invoice, VAT, payment and
 * order rows that the closing writes. The cases cover cash rounding, a guest part payment in euro,
 * tip and amount-discount limits, a printed pre-receipt through a local printer stub, and recovery
 * after a cash register stub reports an error.
 */
package hu.ixsavan.ixsavan

import android.os.Looper
import hu.ixsavan.ixsavan.stubs.nyomtatoszerver
import hu.ixsavan.ixsavan.stubs.penztargep
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FizetesTest {
    @Before
    fun elokeszit() {
        // Closes and clears the cached database helper, so App.sqlitecheck builds a new database
        // and no rows leak in from the previous test.
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        // gyorsgomb 0,1,3 lists the quick payment buttons. The tests press indexes 0, 1 and 2, and
        // the assertions treat them as forint, card and euro.
        App.beallitasok = FruitBeallitas().apply { put("maxkockasor", "10"); put("maxkockaoszlop", "7"); put("gyorsgomb", "0,1,3"); put("csakborravalo", "0"); put("osszegszeru", "1") }
        App.gepid = 1
        App.helyszin = 1
        App.aktmunkanap = 7
        App.alappenznem = " Ft"
        globals.userid = 3
        // Every one of the 128 rights positions is set to 1.
        globals.jogg = "1".repeat(128)
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev) VALUES (10, 'Italok')")
        db.execSQL("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'C', 27), (2, 'B', 5)")
        db.execSQL("INSERT INTO termek (termekid, nev, szulo, afa_id) VALUES (100, 'Kola', 10, 1), (101, 'Sor', 10, 2)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1), (1010, 101, 803, 1)")
        db.execSQL("INSERT INTO asztal (asztalid, nev, szek, emelet, valid, atulkeres) VALUES (5, 'A5', 2, 1, 1, 0)")
        // The waiter's level allows at most 100 of amount discount, and the limits test goes over
        // it with 150.
        db.execSQL("INSERT INTO jog_szintek (jogszintekid, nev, rank, maxosszegkedv) VALUES (2, 'Pincer', 5, 100)")
        db.execSQL("INSERT INTO user (userid, nev, password, valid, jog_szint_id) VALUES (3, 'Pincer Pal', '1111', 1, 2)")
        db.execSQL("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev) VALUES (0, 'Forint', 'Ft', 'HUF'), (1, 'Bankkartya', 'Ft', 'KARTYA'), (3, 'Euro', 'Eu', 'EUR')")
        // There are rates for days 6 and 7. Since aktmunkanap is 7, the euro test expects 400.
        db.execSQL("INSERT INTO munkanap_arfolyam (munkanaparfolyamid, munkanap_id, fizetoeszkoz_id, arfolyam) VALUES (1, 6, 3, 380), (2, 7, 3, 400)")
        // a dupla kattintás elleni védő órája tesztenként újraindul (Robolectric óra)
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.set(kattintasvedo, -1000L)
        globals.forgalommezok = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10 }
    }

    /** Order screen of table 5 with Kola (guest 1) and Sor (guest 2) saved, then "Fizet" or (vendeg) "Vendég fizet" for guest 2. */
    private fun fizetesnyit(vendeg: Boolean = false): Pair<termekfelutes, fizetes> {
        termekfelutes.megnyit(App.context, -1, 5, 2, 1, 0, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        f.aktkategoria = 10
        f.gombnezetkitesz()
        f.kocka_Click(f.gombnezet.first { it.termekid == 100L })
        f.vendeg_Click(2)
        f.kocka_Click(f.gombnezet.first { it.termekid == 101L })
        // The order must be saved before the pay button is pressed.
        assertTrue(f.mentes(false))
        assertTrue(kepernyo.kattint(f, App.szava(if (vendeg) "Vendég fizet" else "Fizet")))
        shadowOf(Looper.getMainLooper()).idle()
        return Pair(f, f.fizetesform!!)
    }

    /**
     * Returns each row as its columns joined by '|', with SQL NULL written as "null", for example
     * "1|1|500|27".
     */
    private fun ertekek(sql: String, vararg p: Any?): List<String> = adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, *p).use { c ->
        val l = ArrayList<String>()
        while (c.moveToNext()) l.add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" })
        l
    }

    @Test
    fun keszpenzKerekitesselLezarja() {
        val (f, ff) = fizetesnyit()
        // 500 + 803 = 1303. Cash rounds this to a multiple of 5, which gives 1305 and a rounding
        // line of 2.
        assertEquals(1303.0, ff.fizetendoosszeg, 0.001)
        // készpénz (Ft): 5 Ft-ra kerekítve
        assertEquals(1305.0, ff.fizetendoosszeg_total, 0.001)
        assertEquals(2.0, ff.fizetendolist.first { it.kerekites == 1 }.fizetendoosszege, 0.001)
        // kártyán nincs kerekítés
        ff.penzgomb0_Click(1)
        assertEquals(1303.0, ff.fizetendoosszeg_total, 0.001)
        // After card, two presses of the forint button leave 1305 as the amount paid.
        ff.penzgomb0_Click(0)
        ff.penzgomb0_Click(0)
        assertEquals("1305", ff.fizetosszeg)
        ff.nagyfizet_Click()
        // Closing finishes asynchronously, so kepernyo.var_ waits for the activity to finish.
        assertTrue(kepernyo.var_(10) { f.isFinishing })
        val ar = f.asztalrendelesid
        assertNull(f.fizetesform)
        // Expects one invoice of 1305 with rounding 2, VAT rows of 500 at 27 and 803 at 5, and one
        // forint payment tied to invoice 1.
        assertEquals(listOf("1|$ar|1305|2"), ertekek("SELECT szamlakid, sz_asztal_rendeles_id, CAST(szamla_vegosszeg AS INT), CAST(szamla_kerekites AS INT) FROM rendeles_szamlak"))
        assertEquals(listOf("1|1|500|27", "1|2|803|5"), ertekek("SELECT szamla_afaszamlakid, szamla_afaid, CAST(szamla_afa_osszeg AS INT), szamla_afa_ertek FROM rendeles_szamlak_afa ORDER BY szamla_afaid"))
        assertEquals(listOf("1305|0|1"), ertekek("SELECT CAST(rendkifiz_osszeg AS INT), penznem, szamlak_id FROM rendeles_kifizetes WHERE asztal_rendeles_id = ?", ar))
        // az asztal szabad: nincs nyitott rendelése
        assertEquals(listOf("2"), ertekek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", ar))
        assertEquals(listOf("0"), ertekek("SELECT COUNT(*) FROM asztal_rendeles WHERE asztal_id = 5 AND status IS NULL"))
    }

    @Test
    fun vendegReszfizetesEsEuro() {
        val (f, ff) = fizetesnyit(true)
        // Paying for guest 2 covers only Sor, so the due amount is 803 and reszfizetes is 1.
        assertEquals(1, ff.reszfizetes)
        assertEquals(803.0, ff.fizetendoosszeg, 0.001)
        // euró a napi árfolyamon (7. nap: 400, nem a 6. napi 380): 803 / 400 -> 2,01 Eu = 804 Ft
        ff.penzgomb0_Click(2)
        ff.penzgomb0_Click(2)
        assertEquals("2,01", ff.fizetosszeg)
        // 2.01 euro at a rate of 400 is 804 forint, 1 more than the 803 due.
        assertEquals(804.0, ff.fizetesosszeg, 0.001)
        ff.nagyfizet_Click()
        assertTrue(kepernyo.var_(10) { f.fizetesform == null && !f.fizetesfolyamatban })
        assertTrue(!f.isFinishing)
        // The paid part moves to a new closed asztal_rendeles with reszfizetes 1, separate from
        // the order the screen keeps open.
        val zart = ertekek("SELECT asztalrendelesid FROM asztal_rendeles WHERE status = 2 AND reszfizetes = 1").single().toLong()
        assertTrue(zart != f.asztalrendelesid)
        // The payment is stored in euro units, 2.01, with payment means 3.
        assertEquals(listOf("2.01|3"), ertekek("SELECT rendkifiz_osszeg, penznem FROM rendeles_kifizetes WHERE asztal_rendeles_id = ?", zart))
        assertEquals(listOf("101"), ertekek("SELECT termek_id FROM rendeles WHERE asztal_rendeles_id = ?", zart))
        // a maradék (Kola) nyitva marad
        assertEquals(listOf("null"), ertekek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", f.asztalrendelesid))
        assertEquals(listOf(100L), f.osszessor().map { it.termekid })
    }

    @Test
    fun borravaloEsOsszegkedvezmenyKorlatai() {
        val (f, ff) = fizetesnyit()
        // 400 % feletti borravaló: elutasítva
        for (g in "7000") ff.szam1_Click(g.toString())
        ff.nagyfizet_Click()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kepernyo.szovegek(f).any { it.contains(App.szava("A borravaló több mint 400%!")) })
        assertEquals(0, ff.sikeresfizetes)
        assertTrue(kepernyo.kattint(f, App.szava("Ok")))
        assertTrue(kepernyo.szovegek(f).none { it.contains("400%") })
        // 20 % feletti: kérdez, Mégsem -> nyitva marad
        ff.nagygomb_Click()
        // Typing 2000 leaves a tip of 695, about 53%. That needs confirmation, and Mégsem keeps
        // the screen open with nothing paid.
        for (g in "2000") ff.szam1_Click(g.toString())
        ff.nagyfizet_Click()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kepernyo.szovegek(f).any { it.contains(App.szava("A borravaló több mint 20%!")) })
        assertEquals(0, ff.sikeresfizetes)
        assertTrue(kepernyo.kattint(f, App.szava("Mégsem")))
        assertEquals(0, ff.sikeresfizetes)
        // összegszerű kedvezmény a pincér keretén (100) felül: elutasítva
        assertTrue(ff.osszegkedvlathato())
        ff.nagygomb_Click()
        ff.penzgomb0_Click(11)
        for (g in "150") ff.szam1_Click(g.toString())
        ff.penzgomb0_Click(0)
        ff.penzgomb0_Click(0)
        // 1303 less the 150 discount leaves 1153.
        assertEquals("1153", ff.fizetosszeg)
        ff.nagyfizet_Click()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kepernyo.szovegek(f).any { it.contains(App.szava("Az összegszerű kedvezmény maximális összege")) })
        assertEquals(0, ff.sikeresfizetes)
        // None of the rejected attempts wrote an invoice.
        assertEquals(listOf("0"), ertekek("SELECT COUNT(*) FROM rendeles_szamlak"))
        // 20 % feletti borravaló "Igen"-nel fizet
        repeat(2) { ff.fizetesgrid_valaszt(0); ff.nagygomb_Click() }
        assertEquals(0, ff.fizeteslist.size)
        for (g in "2000") ff.szam1_Click(g.toString())
        ff.nagyfizet_Click()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kepernyo.kattint(f, App.szava("Igen")))
        assertTrue(kepernyo.var_(10) { f.isFinishing })
        // After Igen, the order closes with status 2, an amount of 1305 and the 695 tip.
        assertEquals(listOf("2|1305|695"), ertekek("SELECT status, CAST(zaras_osszeg AS INT), CAST(zaras_borravalo AS INT) FROM asztal_rendeles"))
    }

    @Test
    fun elonyugtaJeloliEsNyomtat() {
        val ny = nyomtatoszerver(0).indit()
        try {
            val db = adatbazis.kapcsolat()
            // The printer points at the stub's local port, and printer_gep_szamla ties it to
            // machine 1, which is App.gepid.
            adatbazis.ExecuteNonQuery(db, "INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (1, 'Pult', 2, ?, 42)", "127.0.0.1:" + ny.helyiport)
            db.execSQL("INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (1, 1)")
            App.beallitasok!!.put("elonyugta_zaras", "1")
            val (f, ff) = fizetesnyit()
            assertTrue(kepernyo.kattint(f, App.szava("Előnyugta")))
            assertTrue(kepernyo.var_(10) { f.isFinishing })
            assertEquals(2, ff.sikeresfizetes)
            // Status 1 marks the pre-receipt, in means 0 and printed once. The printer stub must
            // also receive text naming both items.
            assertEquals(listOf("1|0|1"), ertekek("SELECT status, elonyugta_penznem, elonyugta_nyomdb FROM asztal_rendeles WHERE asztalrendelesid = ?", f.asztalrendelesid))
            assertTrue(kepernyo.var_(5) { ny.szovegek().any { it.contains("Kola") && it.contains("Sor") } })
            assertEquals(listOf("0"), ertekek("SELECT COUNT(*) FROM rendeles_szamlak"))
        } finally {
            ny.leallit()
        }
    }

    @Test
    fun penztargepHibaUtanMaradekkiutes() {
        val g = penztargep(0).indit()
        try {
            // Register type 3 is set to the stub's address. kovetkezohiba makes the stub answer
            // the next receipt with that error text.
            App.beallitasok!!.put("penztartipus", "3"); App.beallitasok!!.put("vonalkodpenztarport", g.cim)
            val (f, ff) = fizetesnyit()
            g.kovetkezohiba = "F093"
            ff.penzgomb0_Click(0)
            ff.penzgomb0_Click(0)
            ff.nagyfizet_Click()
            // a gép hibája: "Mégsem" után a számla gép nélkül zárul, a munkanap zárása üti be
            assertTrue(kepernyo.var_(10) { kepernyo.szovegek(f).any { it.contains("F093") } })
            assertTrue(kepernyo.kattint(f, App.szava("Mégsem")))
            assertTrue(kepernyo.var_(10) { f.isFinishing })
            val ar = f.asztalrendelesid
            // The invoice closes with no register transaction number, and a PenztarGepHiba log row
            // with field2 0 records the failure.
            assertEquals(listOf("null"), ertekek("SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", ar))
            assertEquals(listOf("0"), ertekek("SELECT field2 FROM fruitlog WHERE tipus = 'PenztarGepHiba' AND asztal_rendeles_id = ?", ar))
            // maradekkiutes sends the pending invoice to the register. The stub's single receipt
            // number must then be stored on that invoice.
            assertEquals(1, priorcash.maradekkiutes()!!.siker)
            assertEquals(listOf(g.nyugtak.single().szam), ertekek("SELECT prior_tranzakcioszam FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ?", ar))
            // the payment thread's last work on the main thread runs here, not in the next test
            kepernyo.var_(1) { false }
        } finally {
            g.leallit()
        }
    }
}
