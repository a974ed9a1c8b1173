/*
 * Drives the table map activity asztalterkep under Robolectric on a landscape 1280x800 screen.
 * Each test starts from a new database seeded with three tables on two floors, an order on table 2
 * and one VIP customer. Helpers open the activity and advance the main looper, and they build
 * touch gestures from the on-screen centre of a table's label, so the tests act on what is
 * actually drawn. The tests check table states and floor switching, that tapping a free table
 * opens termekfelutes, that drags and VIP choices are saved only when edit mode is left, and that
 * a reservation from a local stub server can be seated on a table.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import hu.ixsavan.ixsavan.stubs.foglalasszerver

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AsztalterkepTest {
    /**
     * Reservation stub kept in a field so that lezar stops it even when an assertion fails; it
     * stays null in tests that start no stub.
     */
    private var tv: foglalasszerver? = null

    @Before
    fun elokeszit() {
        // Clears the cached database instance by reflection, so App.sqlitecheck and kapcsolat
        // start empty instead of reusing the previous test's rows.
        adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }.set(null, null)
        App.sqlitecheck()
        App.beallitasok = FruitBeallitas().apply { put("emeletnevek", "Földszint,Terasz") }
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO asztal (asztalid, nev, emelet, posx, posy, meretx, meretz, alakzat, szek, valid, syncfel) VALUES " +
            "(1, 'Asztal 1', 1, 100, 100, 80, 80, 1, 4, 1, 1), (2, 'Asztal 2', 1, 400, 100, 80, 80, 2, 2, 1, 1), (3, 'Terasz 1', 2, 100, 100, 80, 80, 1, 4, 1, 1)")
        // Only table 2 gets an asztal_rendeles row, and the first test expects statuses 1 and 2
        // for tables 1 and 2.
        db.execSQL("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, munkanap_id) VALUES (50, 2, 7)")
        db.execSQL("INSERT INTO vip_szemely (szemelyid, nev) VALUES (1, 'Vip Béla')")
        db.execSQL("INSERT INTO vip_ugyfel (ugyfelid, szemely_id) VALUES (11, 1)")
    }

    @After
    fun lezar() { tv?.leallit() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun nyit(): asztalterkep {
        val f = Robolectric.buildActivity(asztalterkep::class.java).setup().get()
        idle()
        return f
    }

    /** Texts drawn on the screen (the pager's neighbour pages are clipped away). */
    private fun lathato(f: Activity): List<String> =
        kepernyo.csomopontok(f.window.decorView).filter { !it.boundsInWindow.isEmpty }.map { kepernyo.szoveg(it) }

    private fun kozep(f: Activity, szoveg: String): Offset =
        kepernyo.csomopontok(f.window.decorView).first { kepernyo.szoveg(it) == szoveg }.boundsInWindow.center

    /**
     * Every event of one gesture shares the down time lent, and the looper runs 16 ms after each
     * event, about one frame.
     */
    private fun erint(f: Activity, lent: Long, akcio: Int, p: Offset) {
        val e = MotionEvent.obtain(lent, SystemClock.uptimeMillis(), akcio, p.x, p.y, 0)
        f.window.decorView.dispatchTouchEvent(e)
        e.recycle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * Sends a down, then ten moves that each add a tenth of d, then an up at p+d. For d=(0,200),
     * each step moves 20 px.
     */
    private fun huz(f: Activity, p: Offset, d: Offset) {
        val lent = SystemClock.uptimeMillis()
        erint(f, lent, MotionEvent.ACTION_DOWN, p)
        for (i in 1..10) erint(f, lent, MotionEvent.ACTION_MOVE, p + d * (i / 10f))
        erint(f, lent, MotionEvent.ACTION_UP, p + d)
        idle()
    }

    private fun ertek(sql: String) = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), sql)

    @Test
    fun asztalokAllapotaEsEmeletvaltas() {
        val f = nyit()
        assertEquals(listOf(1, 2), f.asztalok.filter { it.emelet == 1 }.map { it.status })
        val l = lathato(f)
        assertTrue(l.toString(), "Asztal 1" in l && "Asztal 2" in l && "Terasz 1" !in l)
        assertTrue(l.toString(), "Földszint (1)" in l)
        // aktivalas(f, 2) returns an action that switches to floor 2. Invoking it and idling must
        // hide floor 1's tables.
        aktivalas(f, 2)()
        idle()
        val l2 = lathato(f)
        assertTrue(l2.toString(), "Terasz 1" in l2 && "Asztal 1" !in l2)
    }

    @Test
    fun koppintasSzabadAsztalraNyitjaARendelest() {
        val f = nyit()
        val lent = SystemClock.uptimeMillis()
        erint(f, lent, MotionEvent.ACTION_DOWN, kozep(f, "Asztal 1"))
        erint(f, lent, MotionEvent.ACTION_UP, kozep(f, "Asztal 1"))
        // The started intent is read back from the shadow application and used to build the order
        // activity itself.
        val indit = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(termekfelutes::class.java.name, indit.component?.className)
        val t = Robolectric.buildActivity(termekfelutes::class.java, indit).setup().get()
        assertEquals(1L, t.asztal_id)
        // -1: table 1 has no asztal_rendeles row yet.
        assertEquals(-1L, t.asztalrendelesid)
    }

    @Test
    fun huzasEsVipCsakSzerkesztoModbanMentve() {
        val f = nyit()
        val a = f.asztalok.first { it.asztal_id == 1L }
        // Outside edit mode the drag must leave y at its seeded 100.
        huz(f, kozep(f, "Asztal 1"), Offset(0f, 200f))
        assertEquals(100.0, a.y, 0.0)

        // asztalnyitas toggles edit mode. Inside it, a drag changes the in-memory y at once, but
        // the row keeps 100 until edit mode is closed.
        asztalnyitas(f)()
        idle()
        huz(f, kozep(f, "Asztal 1"), Offset(0f, 200f))
        assertTrue("y=" + a.y, a.y > 120.0)
        assertEquals("100", ertek("SELECT posy FROM asztal WHERE asztalid = 1"))
        AsztalszerkVipKattintas(f, 0)()
        asztalnyitas(f)()
        assertFalse(f.szerkesztes)
        // On leaving edit mode, the rounded y and VIP 11, the only vip_ugyfel, are written. Only
        // the changed table 1 gets syncfel 2.
        assertEquals(Math.round(a.y).toString(), ertek("SELECT posy FROM asztal WHERE asztalid = 1"))
        assertEquals("11", ertek("SELECT avip_id FROM asztal WHERE asztalid = 1"))
        assertEquals("2", ertek("SELECT syncfel FROM asztal WHERE asztalid = 1"))
        assertEquals("1", ertek("SELECT syncfel FROM asztal WHERE asztalid = 2"))
    }

    @Test
    fun foglalasUltetesAStandinben() {
        val s = foglalasszerver("kulcs").indit()
        tv = s
        s.felvesz(7, "Kovács", "2026-12-14 19:00:00", 4)
        App.beallitasok?.put("tableversumlink", s.cim)
        App.beallitasok?.put("tableversumapi", "kulcs")
        val f = nyit()
        // Polls every 20 ms for up to 5 seconds while idling the looper, because the reservation
        // list and the seat result arrive asynchronously.
        fun var_(felt: () -> Boolean) {
            val t = System.currentTimeMillis()
            while (!felt() && System.currentTimeMillis() - t < 5000) { Thread.sleep(20); idle() }
        }
        var_ { f.tableverzum.foglalasok != null }
        var eredmeny = -1
        val p = tableversumpopupuj(f, 1L) { eredmeny = it }
        p.kijelolt = f.tableverzum.foglalasok!!.data.first { it.name == "Kovács" }
        p.kisgomb_MouseUp()
        var_ { eredmeny != -1 }
        assertEquals(1, eredmeny)
        // The stub's stored reservation must now carry tableId 1.
        assertEquals(1L, s.foglalasok.first().get("tableId").asLong)
    }
}
