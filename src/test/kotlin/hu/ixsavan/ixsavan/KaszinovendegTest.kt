/*
 * Checks the kaszinovendeg screen against a helyiszerver backed by a temporary database file and a
 * penztargep started with 0. Setup resets the App and adatbazis statics and writes the settings
 * that connect App to both servers. It then seeds a payment method, VAT, a product, two tables, a
 * location header and three open bills. App.kaszinoindit is called only after all of that, so the
 * casino side starts with its data in place. The case acts on the screen by its visible texts and
 * checks the results in asztal_rendeles, rendeles_kifizetes and what penztargep recorded.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.stubs.helyiszerver
import hu.ixsavan.ixsavan.stubs.penztargep
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Casino guests from the back-office stand-in, their open bills, closing one guest's and all bills on the register stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KaszinovendegTest {
    /**
     * Only the unique name is kept: the file is deleted at once, helyiszerver works on that path,
     * and uto deletes it again.
     */
    private val dbfajl = File.createTempFile("helyiszerver", ".db").also { it.delete() }
    private lateinit var szerver: helyiszerver
    private lateinit var g: penztargep

    @Before
    fun elo() {
        // Only these two static fields are reset by reflection here; the other App fields are set
        // directly below.
        for ((o, mezo, ertek) in listOf(Triple(adatbazis::class.java, "peldany", null), Triple(App::class.java, "betoltve", false)))
            o.getDeclaredField(mezo).apply { isAccessible = true }.set(null, ertek)
        App.szinkronszerv = null
        App.beallitasok = null
        App.kaszino = null
        szerver = helyiszerver(dbfajl).indit()
        // Must be started before the settings loop, because its cim is written into
        // vonalkodpenztarport.
        g = penztargep(0).indit()
        App.sqlitecheck()
        for ((k, v) in listOf("serverip" to "127.0.0.1", "apikey" to "teszt-apikey-1", "gepid" to "1", "kaszinolink" to "kaszino",
                "kaszinopenznem" to "1", "penztartipus" to "3", "vonalkodpenztarport" to g.cim))
            // Written before beallitasbetolt runs, so App loads these values.
            exec("INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)", k, v)
        App.beallitasbetolt()
        // Set directly because no login or workday opening runs; the seeded bills use munkanap 7
        // and gep 1 to match.
        App.gepid = 1
        App.aktmunkanap = 7
        globals.userid = 1
        // A fresh forgalommezoktype, independent of anything an earlier case left in globals.
        globals.forgalommezok = forgalommezoktype()
        exec("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, leadoba) VALUES (1, 'Kaszino', 'K', 0)")
        exec("INSERT INTO afa (afaid, afa_nev, afa_ertek) VALUES (1, 'C', 27)")
        exec("INSERT INTO termek (termekid, nev, afa_id) VALUES (10, 'Kave', 1)")
        exec("INSERT INTO asztal (asztalid, nev, emelet, valid) VALUES (1, 'Asztal 1', 1, 1), (2, 'Asztal 2', 1, 1)")
        // the location's receipt header is HTML, its layout the alignment digits and font sizes
        exec("INSERT INTO helyszin (helyszinid, fejlec, szamlarendez) VALUES (?, '<p><b>Kaszino</b></p>', ?)", App.helyszin, "2222\n16,16,16,16")
        // two guest bills and one ordinary bill, open
        for ((id, asztal, uuid, ido) in listOf(listOf(301L, 1L, "k-0001", "2026-12-14 18:05:00"), listOf(302L, 2L, "k-0002", "2026-12-14 18:30:00"), listOf(303L, 2L, null, "2026-12-14 18:00:00"))) {
            // status is not written, so it stays null; the asserts below treat null as still open.
            exec("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, munkanap_id, gep_id, kaszino_uuid, kezdoido) VALUES (?, ?, 7, 1, ?, ?)", id, asztal, uuid, ido)
            exec("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, termek_id, gep_id, termek_db, termek_ar, rafaertek, kor_szam) VALUES (?, ?, 'Kave', 10, 1, 2, 500, 27, 1)", id, id)
        }
        // Started only after all settings and rows exist.
        App.kaszinoindit()
    }

    @After
    fun uto() {
        // The casino link is stopped first, while the servers it talks to are still running.
        App.kaszino?.leallit()
        App.kaszino = null
        g.leallit()
        szerver.leallit()
        dbfajl.delete()
    }

    private fun db() = adatbazis.kapcsolat()
    /**
     * vararg Any? lets null pass through as a bound parameter, as bill 303's kaszino_uuid needs.
     */
    private fun exec(sql: String, vararg p: Any?) = adatbazis.ExecuteNonQuery(db(), sql, *p)
    private fun ertek(sql: String, vararg p: Any?) = adatbazis.ExecuteScalar(db(), sql, *p)

    @Test
    fun vendegekSzamlakRendezesLezaras() {
        val f = Robolectric.buildActivity(kaszinovendeg::class.java).setup().get()
        // the stand-in's guests as cards with their grade; the guest bills (not the ordinary one) listed
        // a card's name and grade are two texts, one after the other
        fun kartyak() = kepernyo.szovegek(f).zipWithNext().filter { it.second in listOf("Gold", "Silver") }.map { "${it.first} ${it.second}" }
        assertTrue(kepernyo.var_(10) { kartyak().containsAll(listOf("Nagy Péter Gold", "Kiss Judit Silver")) })
        assertTrue(kepernyo.var_(5) { kepernyo.szovegek(f).any { it.endsWith("Asztal 1 Nagy Péter") } })
        val sorok = kepernyo.szovegek(f).filter { it.contains("Asztal ") }
        // The times are the hour and minute of kezdoido. Bill 303 on Asztal 2 is missing because
        // it has no guest.
        assertEquals(sorok.toString(), listOf("18:05 Asztal 1 Nagy Péter", "18:30 Asztal 2 Kiss Judit"), sorok)
        // sort by opening time (guest with the earlier bill first), then by name
        assertEquals(listOf("Nagy Péter Gold", "Kiss Judit Silver"), kartyak())
        // Index 1 chooses the other sort order, and the two cards are expected to swap places.
        f.FruitBorder_Click(1)
        // A condition that never holds only lets the list redraw before it is read.
        kepernyo.var_(1) { false }
        assertEquals(listOf("Kiss Judit Silver", "Nagy Péter Gold"), kartyak())

        // one guest's bill: the row, then Yes
        assertTrue(kepernyo.kattint(f, "18:30 Asztal 2 Kiss Judit"))
        assertTrue(kepernyo.kattint(f, App.szava("Igen")))
        // Only the chosen bill is expected to reach status 2; the next line shows that bill 301 is
        // untouched.
        assertTrue(kepernyo.var_(10) { ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 302") == "2" })
        assertEquals(null, ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 301"))
        assertTrue(kepernyo.var_(5) { kepernyo.szovegek(f).none { it.contains("Kiss Judit") && it.contains("Asztal") } })

        // close-all: every remaining guest bill with the casino payment method, the ordinary bill stays open
        assertTrue(kepernyo.kattint(f, App.szava("Mindent zár")))
        assertTrue(kepernyo.kattint(f, App.szava("Igen")))
        assertTrue(kepernyo.var_(10) { ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 301") == "2" })
        // Counts guest bills still open, where null or 1 both count as open; none may remain.
        assertEquals("0", ertek("SELECT COUNT(*) FROM asztal_rendeles WHERE IFNULL(kaszino_uuid, '') <> '' AND (status IS NULL OR status = 1)"))
        assertEquals(null, ertek("SELECT status FROM asztal_rendeles WHERE asztalrendelesid = 303"))
        // One payment row per guest bill, including 302 closed earlier, with penznem 1 from
        // kaszinopenznem and amount 1000 from 2 x 500.
        assertEquals("2", ertek("SELECT COUNT(*) FROM rendeles_kifizetes WHERE penznem = 1 AND rendkifiz_osszeg = 1000 AND asztal_rendeles_id IN (301, 302)"))
        // a guest's bill goes to the register's printer as a non-fiscal bill (asztalfeltolt -> eladasbol_szamlanyomtatas), no receipt
        assertEquals(2, g.nyomtatasok.size)
        // the header as text, each item with its name
        assertTrue(g.nyomtatasok.all { it.first() == "Kaszino" && it.any { s -> s.startsWith("2 x Kave ") } })
        // The expected printouts are bills only, so no receipt may have been issued.
        assertEquals(0, g.nyugtak.size)
        // Once both guest bills are closed, no bill row may remain on screen; the ordinary bill
        // was never listed.
        assertTrue(kepernyo.var_(5) { kepernyo.szovegek(f).none { it.contains("Asztal ") } })
    }
}
