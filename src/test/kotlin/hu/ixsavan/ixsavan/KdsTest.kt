/*
 * Exercises the kds screen under Robolectric in landscape. elo resets the App and adatbazis
 * statics, rebuilds the schema and starts helyiszerver. Each server a case starts adds its stop
 * action to leallitani, so uto can shut them all down. The first case goes from splash through a
 * PIN login and checks that a machine with kdsgep set routes to kds. The second seeds one order in
 * the database and drives kds with synthetic taps below the order number. It then checks item
 * states, tickets sent to nyomtatoszerver, messages to vevohivo, a push over port 8085 and closing
 * the card.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.GridView
import hu.ixsavan.ixsavan.stubs.felho
import hu.ixsavan.ixsavan.stubs.helyiszerver
import hu.ixsavan.ixsavan.stubs.nyomtatoszerver
import hu.ixsavan.ixsavan.stubs.vevohivo
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Kitchen display: routing after login, cards, item states, status tickets, customer call, closing, push refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KdsTest {
    private val tmp = File.createTempFile("kds", "").also { it.delete(); it.mkdirs() }
    /**
     * Stop actions run in the order they were added, starting with the helyiszerver added in elo.
     */
    private val leallitani = ArrayList<() -> Unit>()

    @Before
    fun elo() {
        for ((o, mezo, ertek) in listOf(Triple(adatbazis::class.java, "peldany", null), Triple(App::class.java, "betoltve", false)))
            o.getDeclaredField(mezo).apply { isAccessible = true }.set(null, ertek)
        App.szinkronszerv?.SzinkronStop()
        App.szinkronszerv = null
        App.beallitasok = null
        globals.forgalommezok = null
        globals.userid = -1
        App.sqlitecheck()
        val sz = helyiszerver(File(tmp, "helyiszerver.db")).indit()
        leallitani += { sz.leallit() }
    }

    @After
    fun uto() { leallitani.forEach { it() }; App.szinkronszerv?.SzinkronStop(); tmp.deleteRecursively() }

    private fun db() = adatbazis.kapcsolat()
    /**
     * vararg Any rejects null, so every bound value here must be non-null.
     */
    private fun exec(sql: String, vararg p: Any) = adatbazis.ExecuteNonQuery(db(), sql, *p)
    private fun szam(sql: String) = adatbazis.ExecuteScalarLong(db(), sql)
    private fun beallit(vararg p: Pair<String, String>) {
        for ((k, v) in p) exec("INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)", k, v)
    }

    @Test
    fun konyhaiGepBelepesUtan() {
        // Runs on port 18089, matching the felhocim value written below.
        val f = felho(File(tmp, "felho.json"), 18089).indit()
        leallitani += { f.leallit() }
        beallit("felhocim" to "http://127.0.0.1:18089/", "serial" to "TESZT-0001", "apikey" to "teszt-apikey-1",
            "gepid" to "1", "serverip" to "127.0.0.1", "kdsgep" to "1")
        val s = Robolectric.buildActivity(splash::class.java).setup().get()
        // peek leaves the intent on the queue, so the next line can pop it and pass it to
        // MainWindow.
        assertTrue(kepernyo.var_(90) { shadowOf(s).peekNextStartedActivity()?.component?.className == MainWindow::class.java.name })
        val m = Robolectric.buildActivity(MainWindow::class.java, shadowOf(s).nextStartedActivity).setup().get()
        val racs = m.findViewById<GridView>(R.id.baloldal)
        val nevek = (0 until racs.adapter.count).map { (racs.adapter.getItem(it) as pincerw).pincernev }
        // Szabó Béla has right 22 (kds); the kitchen machine opens the display instead of the table map or admin
        m.aktpincer(nevek.indexOf("Szabó Béla"))
        // The PIN 2345 is sent digit by digit, and return submits it.
        for (c in "2345") m.KeyUp("d$c")
        m.KeyUp("return")
        // the started-activity list is shared: splash's notification permission request is still on it
        assertTrue(kepernyo.var_(20) { shadowOf(m).peekNextStartedActivity()?.component != null })
        assertEquals(kds::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    private fun rendeles(arid: Long, rsz: String, vararg tetelek: Pair<Long, Long>) {
        // rsz is the order number the card shows; asztal 1, gep 1, nyomt 1 and syncfel 1 are the
        // same on every row.
        exec("INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, gep_id, rendeles_szam, kezdoido, syncfel) VALUES (?, 1, 1, ?, datetime('now', 'localtime'), 1)", arid, rsz)
        // Each pair is (rendelesid, termekid). The product id doubles as ter_ki_id, matching
        // termek_kiszereles ids 1, 3 and 7.
        for ((rid, tid) in tetelek)
            exec("INSERT INTO rendeles (rendelesid, asztal_rendeles_id, gep_id, termek_id, ter_ki_id, termek_db, rend_user_id, rendelesido, nyomt, syncfel) " +
                "VALUES (?, ?, 1, ?, ?, 1, 1, datetime('now', 'localtime'), 1, 1)", rid, arid, tid, tid)
    }

    /** A touch on the card whose order number is rsz, dp below the bottom of that number's text. */
    private fun erint(a: Activity, rsz: String, dp: Int) {
        // first throws NoSuchElementException if no node on screen has exactly the text rsz.
        val n = kepernyo.csomopontok(a.window.decorView).first { kepernyo.szoveg(it) == rsz }
        val x = n.boundsInWindow.center.x
        // The dp offset is scaled by the display density; at density 2, for example, 30 dp lands
        // 60 px below the number.
        val y = n.boundsInWindow.bottom + dp * a.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        // Down and up use the same point 50 ms apart, so the pair reads as a tap rather than a
        // move.
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The extra 450 ms on the main looper lets the tap's handlers and any popup finish before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
    }

    @Test
    fun kartyakAllapotokLezarasFrissites() {
        val ny = nyomtatoszerver(9100).indit()
        val hivo = vevohivo().indit()
        leallitani += { ny.leallit(); hivo.leallit() }
        // a kitchen machine (gep 2) on the back-office server's socket; its timer is too slow to matter here
        beallit("serverip" to "127.0.0.1", "apikey" to "teszt-apikey-1", "gepid" to "2", "kds" to "5", "kdstimer" to "3600",
            "kdsprinter1" to "9", "kdsprinter2" to "9", "kdsprinter3" to "9", "kdsprinter4" to "9", "vevohivoip" to "127.0.0.1")
        // Loads the settings just written, so kds reads them when it starts.
        App.beallitasbetolt()
        exec("INSERT INTO user (userid, nev) VALUES (1, 'Anna')")
        exec("INSERT INTO asztal (asztalid, nev) VALUES (1, '1')")
        exec("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (1, 'Levesek', 0)")
        exec("INSERT INTO termek (termekid, nev, szulo) VALUES (1, 'Gulyas', 1), (3, 'Rantott szelet', 1), (7, 'Sor', 1)")
        exec("INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag')")
        exec("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, kiszereles_id) VALUES (1, 1, 1), (3, 3, 1), (7, 7, 1)")
        exec("INSERT INTO printer (printerid, printernev, tipus, ip, karakterszam) VALUES (9, 'KDS', 2, '127.0.0.1', 42)")
        exec("INSERT INTO printer_sablon (printersablonid, sablonnev, termek_id) VALUES (5, 'Konyha', '1,3')")
        // the order a waiter machine saved and sync brought here; the drink (7) is not on the kitchen template
        rendeles(100, "17", 1001L to 1L, 1002L to 3L, 1003L to 7L)

        val k = Robolectric.buildActivity(kds::class.java).setup().get()
        // Waits until both the model and the screen show order 100 with the number 17.
        assertTrue(kepernyo.var_(20) { k.kds_asztalrendeles.map { it.kds_asztalrendelesid } == listOf(100L) && "17" in kepernyo.szovegek(k) })

        // item 1: a tap marks it received, the next tap's popup choice "Kész" marks it done; both print a status ticket
        erint(k, "17", 30)
        assertTrue(kepernyo.var_(10) { szam("SELECT kds_megkapta FROM rendeles WHERE rendelesid = 1001") == 1L })
        assertTrue(kepernyo.var_(10) { ny.szovegek().any { "! M E G K A P T A !" in it } })
        erint(k, "17", 30)
        assertTrue(kepernyo.var_(5) { kepernyo.kattint(k, "Kész") })
        // kds_megkapta is expected to go 1 after the first tap and 3 after Kész; for item 1002 it
        // is 2 after Elkezd.
        assertTrue(kepernyo.var_(10) { szam("SELECT kds_megkapta FROM rendeles WHERE rendelesid = 1001") == 3L })
        // Matches the done ticket: its text holds "! E L K" but not the started ticket's text.
        assertTrue(kepernyo.var_(10) { ny.szovegek().any { "! E L K" in it && "E L K E Z D V E" !in it } })
        // After the change, the row's syncfel is expected to be 2.
        assertEquals(1L, szam("SELECT COUNT(*) FROM rendeles WHERE rendelesid = 1001 AND syncfel = 2"))

        // item 2 started: status ticket and the customer-call display gets "order number~category~item|K"
        erint(k, "17", 81)
        assertTrue(kepernyo.var_(10) { szam("SELECT kds_megkapta FROM rendeles WHERE rendelesid = 1002") == 1L })
        erint(k, "17", 81)
        assertTrue(kepernyo.var_(5) { kepernyo.kattint(k, "Elkezd") })
        assertTrue(kepernyo.var_(10) { szam("SELECT kds_megkapta FROM rendeles WHERE rendelesid = 1002") == 2L })
        assertTrue(kepernyo.var_(10) { ny.szovegek().any { "! E L K E Z D V E !" in it } })
        // The message joins order number, category, product name with its kiszereles, and the K
        // suffix.
        assertTrue(kepernyo.var_(10) { "17~Levesek~Rantott szelet adag|K" in hivo.uzenetek })

        // a new order saved on another machine: its "jelez" reaches this display through the server's push socket
        rendeles(101, "18", 1011L to 1L)
        // The socket on port 8085 first sends belep with gepid 1 and the apikey before any jelez.
        val w = Socket("127.0.0.1", 8085)
        w.getOutputStream().write("{\"tipus\":\"belep\",\"gepid\":1,\"apikey\":\"teszt-apikey-1\"}\n".toByteArray())
        assertTrue(kepernyo.var_(20) {
            // jelez is resent on every check until card 18 shows, so the case does not depend on
            // when the display starts listening.
            w.getOutputStream().write("{\"tipus\":\"jelez\",\"asztalrendelesek\":[101]}\n".toByteArray())
            "18" in kepernyo.szovegek(k)
        })
        w.close()

        // "Lezár" on the first card: an unfinished item asks first, then every kitchen item is handed out
        assertTrue(kepernyo.kattint(k, "Lezár"))
        assertTrue(kepernyo.var_(5) { kepernyo.kattint(k, "Ok") })
        // Only the two kitchen items, 1001 and 1002, end at kds_megkapta 4 with kds_kiadva 1.
        assertTrue(kepernyo.var_(10) { szam("SELECT COUNT(*) FROM rendeles WHERE asztal_rendeles_id = 100 AND kds_megkapta = 4 AND kds_kiadva = 1") == 2L })
        // The drink 1003 is not on the template, so closing leaves it not handed out.
        assertEquals(0L, szam("SELECT COUNT(*) FROM rendeles WHERE rendelesid = 1003 AND kds_kiadva = 1"))
        // After closing, only order 101 is left on the display.
        assertTrue(kepernyo.var_(10) { k.kds_asztalrendeles.map { it.kds_asztalrendelesid } == listOf(101L) })
    }
}
