/*
 * Robolectric tests of the termekfelutes ordering screen and its dialogs. They cover guest count
 * with guest properties on opening, a discount needing a manager PIN, a staff discount, moving
 * items to another table, an extra tip and charging a hotel room through a local szalloda server.
 * elokeszit resets the database and seeds one category with two products, two tables, two users of
 * different rank and a currency. nyit opens and builds the screen, and felut taps product tiles
 * and saves. Results are read from the dialog objects on f.dialogok and from rows returned by
 * ertekek.
 */
package hu.ixsavan.ixsavan

import android.os.Looper
import hu.ixsavan.ixsavan.stubs.szalloda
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TermekdialogokTest {
    /**
     * Starting values 200, 500, 700 and 10 per table, placed in globals.forgalommezok for the
     * screen.
     */
    private lateinit var fm: forgalommezoktype

    @Before
    fun elokeszit() {
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        App.beallitasok = FruitBeallitas().apply { put("maxkockasor", "10"); put("maxkockaoszlop", "7"); put("gyorsgomb", "0") }
        App.gepid = 1
        App.helyszin = 1
        App.aktmunkanap = 7
        globals.userid = 3
        globals.jogg = "1".repeat(128)
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev) VALUES (10, 'Italok')")
        db.execSQL("INSERT INTO termek (termekid, nev, szulo) VALUES (100, 'Kola', 10), (101, 'Sor', 10)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1), (1010, 101, 800, 1)")
        db.execSQL("INSERT INTO asztal (asztalid, nev, szek, emelet, valid, atulkeres) VALUES (5, 'A5', 2, 1, 1, 0), (6, 'A6', 4, 1, 1, 0)")
        db.execSQL("INSERT INTO jog_szintek (jogszintekid, nev, rank) VALUES (1, 'Vezeto', 1), (2, 'Pincer', 5)")
        // User 3 (rank 5) is logged in. User 4 has rank 1 and password 1234 and is the one offered
        // for manager approval.
        db.execSQL("INSERT INTO user (userid, nev, password, valid, jog_szint_id) VALUES (3, 'Pincer Pal', '1111', 1, 2), (4, 'Vezeto Vera', '1234', 1, 1)")
        db.execSQL("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev) VALUES (0, 'Forint', 'Ft', 'HUF')")
        fm = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10 }
        globals.forgalommezok = fm
    }

    /**
     * After megnyit the activity is built, category 10 is selected and the tile grid rebuilt so
     * product tiles exist for kocka_Click.
     */
    private fun nyit(asztal_id: Long, szekszam: Int = 0): termekfelutes {
        termekfelutes.megnyit(App.context, -1, asztal_id, szekszam, 1, 0, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        f.aktkategoria = 10
        f.gombnezetkitesz()
        return f
    }

    private fun felut(f: termekfelutes, vararg termekek: Long) {
        // Each product id picks its tile from gombnezet; mentes(false) must return true, which
        // writes the order rows.
        for (t in termekek) f.kocka_Click(f.gombnezet.first { it.termekid == t })
        assertTrue(f.mentes(false))
    }

    /**
     * Each row is joined with |, with NULL as the text "null", so rows compare as plain strings.
     */
    private fun ertekek(sql: String, vararg p: Any?): List<String> = adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, *p).use { c ->
        val l = ArrayList<String>()
        while (c.moveToNext()) l.add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" })
        l
    }

    @Test
    fun vendegszamEsTulajdonsagokNyitaskor() {
        App.beallitasok!!.put("tulkeres", "1")
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO tulajdonsagcsoport (tulajdonsagcsoportid, tcsnev, tcstipus, tcsvalid) VALUES (1, 'Etrend', 1, 1)")
        db.execSQL("INSERT INTO tulajdonsag (tulajdonsagid, tulajdonsagcsoport_id, tnev, tvalid, alaptul) VALUES (11, 1, 'Vega', 1, 0), (12, 1, 'Glutenmentes', 1, 0), (13, 1, 'Laktozmentes', 1, 0)")
        val f = nyit(5)
        f.szekszamkeres_megnyit()
        val s = f.dialogok.szekszam
        assertNotNull(s)
        // Enters 3 guests, then runs the main looper for 2 s so the dialog's posted work builds
        // the property lists.
        s!!.szam1_Click("3")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val vendeg1 = s.vtulajdonsagok.first { it.vendeg_id == 1 }
        // a lista név szerint rendezett (Glutenmentes, Laktozmentes, Vega): azonosító szerint választunk
        check3change(vendeg1, vendeg1.tulajdonsaglista.first { it.tulajdonsagid == 11L }, s.vtulajdonsagok)
        check3change(vendeg1, vendeg1.tulajdonsaglista.first { it.tulajdonsagid == 12L }, s.vtulajdonsagok)
        assertEquals(4, s.vtulajdonsagok.size)
        s.igen_Click()
        assertNull(f.dialogok.szekszam)
        assertEquals(3, f.szekszam)
        assertEquals(4, f.termekgrid.size)
        felut(f, 100)
        assertEquals(listOf("3"), ertekek("SELECT szekszam FROM asztal_rendeles WHERE asztalrendelesid = ?", f.asztalrendelesid))
        // Only guest 1's two chosen properties are stored as valid rows.
        assertEquals(listOf("1|11", "1|12"), ertekek("SELECT vendeg_id, tulajdonsag_id FROM tulajdonsag_vendeg WHERE asztalrendeles_id = ? AND valid = 1 ORDER BY tulajdonsag_id", f.asztalrendelesid))

        // Mégsem a nyitáskor: a kérő bezárul, az asztal nem marad nyitva új rendeléssel
        val f2 = nyit(6)
        f2.szekszamkeres_megnyit()
        f2.dialogok.szekszam!!.nem_Click()
        assertTrue(f2.isFinishing)
    }

    @Test
    fun kedvezmenyRangfelettVezetoiPinnelSzemelyzetiKedvezmeny() {
        val db = adatbazis.kapcsolat()
        // Discount 1 (10%) requires rank 1. Discount 2 (50%) has no rank limit and is the one set
        // on staff customer 50.
        db.execSQL("INSERT INTO kedvezmeny (kedvezmenyid, kedvezmeny_nev, kedv_jogosultsag_szint, szazalek, valid) VALUES (1, 'Torzsvendeg', 1, 10, 1), (2, 'Szemelyzet', NULL, 50, 1)")
        db.execSQL("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Kovacs')")
        db.execSQL("INSERT INTO vip_ugyfel (ugyfelid, szemely_id, kartya_id, szemelyzet, kedvezmeny) VALUES (50, 1, 'K1', 1, 2)")
        val f = nyit(5)
        felut(f, 100)
        // 500 is one Kola at 500.
        assertEquals(500.0, f.osszesen, 0.001)

        f.kedvezmeny_Click()
        val k = f.dialogok.kedvezmenyablak!!
        k.kedvezmenykatt(k.kedvezmenylist.first { it.kedvezmenyid == 1L })
        // a pincér rangja (5) a kedvezményé (1) alatt van: vezetői jóváhagyás kell
        assertEquals(-1L, k.kedvkijelolt)
        val j = k.jogablak!!
        // Only users whose rank allows the discount are offered, here user 4 alone.
        assertEquals(listOf("Vezeto Vera"), j.pincerek.map { it.nev })
        j.pincer_Click(0)
        j.szam_Click("9")
        // A wrong PIN sets hibas and still selects nothing; 1234 closes jogablak and selects
        // discount 1.
        j.szamenter_Click()
        assertTrue(j.hibas)
        assertEquals(-1L, k.kedvkijelolt)
        for (g in listOf("1", "2", "3", "4")) j.szam_Click(g)
        j.szamenter_Click()
        assertNull(k.jogablak)
        assertEquals(1L, k.kedvkijelolt)
        k.ok_Click()
        assertNull(f.dialogok.kedvezmenyablak)
        // 10% off 500 gives 450.
        assertEquals(450.0, f.osszesen, 0.001)
        assertEquals(listOf("1|null"), ertekek("SELECT kedvezmeny_id, vip_id FROM asztal_rendeles WHERE asztalrendelesid = ?", f.asztalrendelesid))
        assertTrue(ertekek("SELECT tipus, field1 FROM fruitlog WHERE asztal_rendeles_id = ?", f.asztalrendelesid).contains("kedvezmeny|1"))

        // személyzet: a kedvezmény nélkül választott munkatárs saját kedvezménye (50%) érvényes
        f.kedvezmeny_Click()
        val k2 = f.dialogok.kedvezmenyablak!!
        k2.kedvezmenykatt(k2.kedvezmenylist.first { it.kedvezmenyid == 1L })
        // Button 2 switches to the staff list. Choosing the first staff member replaces discount 1
        // with that person's own discount 2.
        k2.kedvezmenybtn_Click(2)
        k2.ugyfelkatt(k2.szemelyzetlist.first(), true)
        k2.ok_Click()
        assertEquals(1L, f.viptipus)
        // 50% off 500 gives 250, stored with vip_id 50 and szervizdij 0.
        assertEquals(250.0, f.osszesen, 0.001)
        assertEquals(listOf("2|50|0"), ertekek("SELECT kedvezmeny_id, vip_id, szervizdij FROM asztal_rendeles WHERE asztalrendelesid = ?", f.asztalrendelesid))
    }

    @Test
    fun athelyezesMasikAsztalra() {
        val f = nyit(5)
        felut(f, 100, 101)
        val forras = f.asztalrendelesid
        val kola = f.osszessor().first { it.termekid == 100L }.rendelesid
        f.athelyezes_Click()
        val a = f.dialogok.athelyezes!!
        // kijeloltek is cleared so only the Kola row is selected.
        a.kijeloltek.clear()
        a.tetel_Click(kola)
        a.asztal_Click(a.asztalok.first { it.asztal_id == 6L })
        assertEquals(5, a.vendegek.size)
        // The row goes to guest 2 at the target table and is stored as szek_id 2.
        a.celvendeg = 2
        a.ok_Click()
        // Moving opens a new order (status NULL) for table 6.
        val cel = ertekek("SELECT asztalrendelesid FROM asztal_rendeles WHERE asztal_id = 6 AND status IS NULL").single()
        assertEquals(listOf("$cel|2"), ertekek("SELECT asztal_rendeles_id, szek_id FROM rendeles WHERE rendelesid = ?", kola))
        // Two log rows carry the moved row id in field1: athely1 on the source with target table
        // 6, and athely2 on the target with source table 5.
        assertEquals(listOf("athely1|$forras|$kola|6", "athely2|$cel|$kola|5"),
            ertekek("SELECT tipus, asztal_rendeles_id, field1, field2 FROM fruitlog WHERE tipus LIKE 'athely%' ORDER BY fruitlogid"))
        assertEquals(listOf(101L), f.osszessor().map { it.termekid })

        // az utolsó tétel áthelyezése a forrás rendelést lezárja
        f.athelyezes_Click()
        val a2 = f.dialogok.athelyezes!!
        a2.kijeloltek.clear()
        a2.tetel_Click(f.osszessor().single().rendelesid)
        a2.asztal_Click(a2.asztalok.first { it.asztal_id == 6L })
        a2.ok_Click()
        // Moving the last row closes the source with status 2, and the same target order then
        // holds both rows.
        assertEquals(listOf("2"), ertekek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = ?", forras))
        assertEquals(listOf("2"), ertekek("SELECT COUNT(*) FROM rendeles WHERE asztal_rendeles_id = ?", cel))
    }

    @Test
    fun extraBorravalo() {
        val f = nyit(5)
        f.extrabor_Click()
        val e = f.dialogok.extraborablak!!
        // User 4 gets the tip; 5 followed by 00 gives 500.
        e.userkijelolt = 4
        e.szam1_Click("5")
        e.szam00_Click()
        e.ok_Click()
        assertNull(f.dialogok.extraborablak)
        assertEquals(listOf("500|4|0"), ertekek("SELECT borravalo_osszeg, user_id, penznem FROM borravalo"))
        // The tip is also recorded as a closed asztal_rendeles row for user 4 with zaras_borravalo
        // 500 and asztal_id -100.
        assertEquals(listOf("2|500|-100"), ertekek("SELECT status, zaras_borravalo, asztal_id FROM asztal_rendeles WHERE rendeles_user_id = 4"))
    }

    @Test
    fun szallodaiVendegSzobaterhelese() {
        // Local hotel server on 4571; the finally block stops it even when an assertion fails.
        val sz = szalloda(4571).indit()
        try {
            sz.vendegek.add(szalloda.vendeg("R-101", "101", "Anna", "Minta"))
            // A checked-out guest is added so the search must leave only room 101.
            sz.vendegek.add(szalloda.vendeg("R-300", "300", "Regi", "Vendeg", status = "CheckedOut"))
            // Points the search at the local server with its key and hotel id.
            App.beallitasok!!.apply { put("sabeekey", sz.apikey); put("sabeehotel", sz.hotelid); put("sabeecim", "http://127.0.0.1:4571") }
            val f = nyit(5)
            felut(f, 100, 101)
            val k = sabeekereso(f) { }
            k.indit()
            val hatar = System.currentTimeMillis() + 5000
            // The search loads in the background, so toltes is polled for up to 5 s while the main
            // looper runs to deliver results.
            while (k.toltes && System.currentTimeMillis() < hatar) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            val v = k.vendegek.single()
            assertEquals("Anna Minta", v.ugyfelnev)
            // Runs the charge step directly with the current rows and the found guest, billing the
            // order to the room.
            TermekfelutesLambda1(f, f.osszessor(), 0.0, emptyList<Any>(), emptyList<Any>(), 0, f.aktszerviz, 0, 0, f.asztalrendelesid, f.asztal_id, f.asztalnev, f.vip_id, 0.0, 0, 0, false, 0L, 0L, 0, v).run()
            // a termékek sorai (client_service_id = kiszerelés), a szervízdíj sorai negatív azonosítóval
            assertEquals(listOf("R-101|1000|1.0|500.0", "R-101|1010|1.0|800.0"), sz.terhelesek.filter { it.azon > 0 }.map { "${it.kod}|${it.azon}|${it.darab}|${it.ar}" })
            // Every charge carries the order id as its csoport.
            assertEquals(f.asztalrendelesid.toString(), sz.terhelesek.first().csoport)
        } finally {
            sz.leallit()
        }
    }
}
