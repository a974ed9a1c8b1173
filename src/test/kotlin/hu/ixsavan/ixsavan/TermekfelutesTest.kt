/*
 * Drives the order-entry activity termekfelutes under Robolectric against a newly created SQLite
 * database: saving a table order, reopening it, products with a limited count, editing the tile
 * grid, and the quick terminal. Setup seeds one category with three products and a modifier, and
 * fixes the id counters in forgalommezoktype so new rows get predictable ids. Each test opens the
 * activity through nyit, taps tiles found by kocka, and checks the stored rows with ertekek.
 * Because fm is the same object as globals.forgalommezok, the test also sees how far saving
 * advanced the counters.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.os.Looper
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermekfelutesTest {
    private lateinit var fm: forgalommezoktype

    @Before
    fun elokeszit() {
        // The static peldany field is closed and cleared, so App.sqlitecheck creates a fresh
        // database. Otherwise the connection and rows from the previous test would carry over.
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        // With 10 rows and 7 columns, tile index i is row i / 7 + 1 and column i % 7 + 1. So index
        // 1 + 2 * 7 = 15 is row 3, column 2, as gombnezetSzerkesztes expects.
        App.beallitasok = FruitBeallitas().apply { put("termekvissza", "1"); put("maxkockasor", "10"); put("maxkockaoszlop", "7") }
        App.gepid = 1
        App.helyszin = 1
        App.aktmunkanap = 7
        globals.userid = 3
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Italok', 0)")
        // Kola (100) has termek_mod '900', which links it to the Citrom modifier. Torta (102) is
        // the only product with visszaszamlalos set.
        db.execSQL("INSERT INTO termek (termekid, nev, szulo, termek_mod, visszaszamlalos, pult_lat1) VALUES (100, 'Kola', 10, '900', NULL, 1), (101, 'Sor', 10, NULL, NULL, 1), (102, 'Torta', 10, NULL, 1, 1)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1), (1010, 101, 800, 1), (1020, 102, 900, 1)")
        db.execSQL("INSERT INTO modositok (modositoid, modosito_nev, felar) VALUES (900, 'Citrom', 50)")
        App.modositokbetolt()
        // Ids are taken after these counters: the first saved order is 201, its lines are 501 and
        // 502, and the first modifier row is 701.
        fm = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10 }
        globals.forgalommezok = fm
    }

    /**
     * An asztalrendelesid of -1 starts a new order, and an existing id reopens it. The values
     * passed to megnyit reach the activity built right after, as the saved asztal_id 5 and
     * szekszam 2 show.
     */
    private fun nyit(asztalrendelesid: Long, asztal_id: Long, szekszam: Int = 2, gyors: Int = 0): termekfelutes {
        termekfelutes.megnyit(App.context, asztalrendelesid, asztal_id, szekszam, 1, gyors, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        f.aktkategoria = 10
        // gombnezetkitesz rebuilds gombnezet for aktkategoria, so it must run after the category
        // is set for the product tiles to exist.
        f.gombnezetkitesz()
        return f
    }

    /**
     * Throws NoSuchElementException if the product has no tile in the current grid.
     */
    private fun kocka(f: termekfelutes, termekid: Long) = f.gombnezet.first { it.termekid == termekid }

    /**
     * Columns are joined with "|" and SQL NULL becomes "null", which gives expected strings such
     * as "201|5|2|null". use closes the cursor.
     */
    private fun ertekek(sql: String): List<String> = adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql).use { c ->
        val l = ArrayList<String>()
        while (c.moveToNext()) l.add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" })
        l
    }

    @Test
    fun mentesUjranyitasKorElvitel() {
        val f = nyit(-1, 5)
        f.kocka_Click(kocka(f, 100))
        f.kocka_Click(kocka(f, 101))
        // Selecting the Kola line makes it the target of the modifier panel opened next.
        f.sor_Click(f.osszessor().first { it.termekid == 100L })
        f.modositomegnyit()
        plusKattintas(f, f.modlist.first { it.modositoid == 900L })()
        f.modositoment()
        // mentes(false) returns true once the order, its lines and the modifier row are written.
        assertTrue(f.mentes(false))

        assertEquals(listOf("201|5|2|null"), ertekek("SELECT asztalrendelesid, asztal_id, szekszam, status FROM asztal_rendeles"))
        assertEquals(listOf("501|201|100|500|1|1|0", "502|201|101|800|1|1|0"),
            ertekek("SELECT rendelesid, asztal_rendeles_id, termek_id, termek_ar, szek_id, kor_szam, IFNULL(elvitel, 0) FROM rendeles ORDER BY rendelesid"))
        assertEquals(listOf("701|501|201|900|50|1"), ertekek("SELECT rendelesmodositokid, rendeles_id, asztal_rendeles_id, modosito_id, mod_ar, mod_darab FROM rendeles_modositok"))
        // szinkron records the last id used per table after saving.
        assertEquals(listOf("201|502|701"), ertekek("SELECT asztal_rendeles, rendeles, rendeles_modositok FROM szinkron"))
        assertEquals(502L, fm.rendeles)

        // újranyitás: ugyanazok a sorok, a következő felütés a következő körbe kerül, elvitellel
        val f2 = nyit(201, 5)
        assertEquals(listOf(100L, 101L), f2.osszessor().map { it.termekid })
        assertEquals(listOf(900L), f2.osszessor()[0].modositok.map { it.modositoid })
        // 500 base price + 50 Citrom surcharge = 550.
        assertEquals(550.0, f2.osszessor()[0].termekarmod, 0.001)
        // The saved lines were round 1, so new taps go to round 2.
        assertEquals(2, f2.aktkor)
        // Running the posted main-looper work first lets the screen texts reflect the reloaded
        // order.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kepernyo.szovegek(f2).containsAll(listOf("Kola", "Sor", "1. Kör")))
        f2.elvitel_Click()
        f2.kocka_Click(kocka(f2, 100))
        assertTrue(f2.mentes(false))
        // Only the new line is round 2 with elvitel 1, because elvitel_Click preceded the tap.
        assertEquals(listOf("503|2|1"), ertekek("SELECT rendelesid, kor_szam, elvitel FROM rendeles WHERE rendelesid > 502"))
        // Reopening order 201 writes into the same asztal_rendeles row instead of adding one.
        assertEquals(listOf("1"), ertekek("SELECT COUNT(*) FROM asztal_rendeles"))
    }

    @Test
    fun visszaszamlalosTermek() {
        // Two pieces of Torta are left.
        termekvisszasync.termekvissza[102L] = 2
        val f = nyit(-1, 6)
        // A quantity of 3 exceeds the 2 left, so the tap adds nothing.
        f.db_Click("3")
        f.kocka_Click(kocka(f, 102))
        assertEquals(0, f.osszessor().size)
        // "C" clears the typed quantity, so each tap adds one piece. The third tap is refused once
        // the count reaches 0.
        f.db_Click("C")
        f.kocka_Click(kocka(f, 102))
        f.kocka_Click(kocka(f, 102))
        f.kocka_Click(kocka(f, 102))
        assertEquals(2, f.osszessor().size)
        assertEquals(0, termekvisszasync.termekvissza[102L])
    }

    @Test
    fun gombnezetSzerkesztes() {
        val f = nyit(-1, 5)
        f.aktkategoria = -1
        f.gombnezetkitesz()
        // Index 15 is row 3, column 2 of the 7-column grid.
        val v = gombnezetvalaszt(f, f.gombnezet[1 + 2 * f.maxkockaoszlop])
        assertTrue(v.betolt())
        v.sor_Click(v.lista.indexOfFirst { it.tipus == 1 && it.id == 101L })
        // meret(1, 0) makes the tile one column wider, so meretx is stored as 2.
        v.meret(1, 0)
        v.ok_Click()
        // The first four characters of kiszereles hold Sor's packaging id 1010.
        assertEquals(listOf("3|2|1010|2"), ertekek("SELECT sor_szam, oszlop_szam, substr(kiszereles, 1, 4), meretx FROM kocka_nezet JOIN kocka_meret ON sor = sor_szam AND oszlop = oszlop_szam"))
        val k = f.gombnezet[1 + 2 * f.maxkockaoszlop]
        assertEquals(101L, k.termekid)
        assertEquals(2, k.meretx)
        // The widened tile covers its right neighbour at index 16, which is hidden.
        assertTrue(!f.gombnezet[2 + 2 * f.maxkockaoszlop].lathato)
        f.kocka_Click(k)
        assertEquals(listOf(800.0), f.osszessor().map { it.teljesar })
    }

    @Test
    fun gyorsterminal() {
        // gepid 1 gives asztal_id -100, with gyors set to 1 and szekszam 0.
        termekfelutes.megnyit(App.context, -1, App.gepid * -100, 0, 1, 1, 0)
        // The started Intent is captured and passed to buildActivity, so the activity reads its
        // parameters from it.
        val indit: Intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(termekfelutes::class.java.name, indit.component?.className)
        val f = Robolectric.buildActivity(termekfelutes::class.java, indit).setup().get()
        assertEquals(-100L, f.asztal_id)
        f.aktkategoria = 10
        f.gombnezetkitesz()
        f.kocka_Click(kocka(f, 101))
        // ment_Click saves but leaves the activity on the same order, so asztalrendelesid becomes
        // 201 and the Sor line stays listed.
        f.ment_Click()
        assertEquals(201L, f.asztalrendelesid)
        assertEquals(listOf(101L), f.osszessor().map { it.termekid })
        assertEquals(listOf("-100"), ertekek("SELECT asztal_id FROM asztal_rendeles"))
    }
}
