/*
 * Runs the app's start-up path end to end under Robolectric against the felho and helyiszerver
 * servers from the stubs package. Each case first resets the static state, deletes the database
 * and lets App.sqlitecheck rebuild the schema. It then starts felho on port 18089 and points the
 * felhocim setting at it. Cases that need a registered machine call regisztralt; inditas then runs
 * splash and returns the Intent it starts next, and nyit builds that activity. Logins go through
 * MainWindow.KeyUp, and results are read from globals.userid, the started-activity queue and the
 * settings table.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import android.widget.GridView
import android.widget.TextView
import hu.ixsavan.ixsavan.stubs.felho
import hu.ixsavan.ixsavan.stubs.helyiszerver
import java.io.File
import org.junit.After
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

/** Start, registration, waiter login and what hangs off the login screen, with both stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class IndulasTest {
    /**
     * createTempFile gives a unique name; deleting that file and making a directory in its place
     * gives each test instance its own folder, which uto removes with everything in it.
     */
    private val tmp = File.createTempFile("indulas", "").also { it.delete(); it.mkdirs() }
    private lateinit var felhoszerver: felho
    /**
     * Stays null unless regisztralt runs, which is why uto stops it with a safe call.
     */
    private var szerver: helyiszerver? = null

    @Before
    fun elo() {
        // App and adatbazis keep their state in companions: start each case from a fresh install.
        for ((o, mezo, ertek) in listOf(Triple(adatbazis::class.java, "peldany", null), Triple(App::class.java, "betoltve", false),
                Triple(splash::class.java, "elsoszinkronfut", false), Triple(kattintasvedo::class.java, "utolso", 0L)))
            // getDeclaredField throws NoSuchFieldException if a named field is missing, which
            // fails every case here in setup.
            o.getDeclaredField(mezo).apply { isAccessible = true }.set(null, ertek)
        // Dropping the database file before sqlitecheck means each case starts from the schema and
        // defaults sqlitecheck creates, not rows left by an earlier case.
        App.context.deleteDatabase(adatbazis.adatbazisnev)
        // A sync service left by the previous case is stopped before its reference is cleared, so
        // it does not keep running against servers that uto already shut down.
        App.szinkronszerv?.SzinkronStop()
        App.szinkronszerv = null
        App.beallitasok = null
        App.aktnyelv = -1
        App.maxmodos = 0
        globals.forgalommezok = null
        globals.userid = -1
        // The fixed port 18089 matches the felhocim address written below; uto stops this server
        // so the next case can bind the port again.
        felhoszerver = felho(File(tmp, "felho.json"), 18089).indit()
        App.sqlitecheck()
        // Must come after sqlitecheck, because the settings table is only there once the schema is
        // rebuilt.
        beallit("felhocim" to "http://127.0.0.1:18089/")
    }

    @After
    fun uto() { felhoszerver.leallit(); szerver?.leallit(); App.szinkronszerv?.SzinkronStop(); tmp.deleteRecursively() }

    private fun db() = adatbazis.kapcsolat()
    private fun beallit(vararg p: Pair<String, String>) {
        // Each pair becomes one parameterized INSERT OR REPLACE on settings, so values need no
        // quoting.
        for ((k, v) in p) adatbazis.ExecuteNonQuery(db(), "INSERT OR REPLACE INTO settings (var, value) VALUES (?, ?)", k, v)
    }

    /** The settings a registration writes, and the back-office server stand-in they point at. */
    private fun regisztralt() {
        // The server's database lives inside tmp and is removed with it in uto.
        szerver = helyiszerver(File(tmp, "helyiszerver.db")).indit()
        // With these keys present, the launcher opens MainWindow instead of register, as the first
        // two cases assert.
        beallit("serial" to "TESZT-0001", "apikey" to "teszt-apikey-1", "gepid" to "1", "serverip" to "127.0.0.1")
    }

    /** Runs the launcher like the host does and returns the screen it opens next. */
    private fun inditas(): Intent {
        // setup() takes the activity through create, start and resume, which starts its launch
        // logic.
        val s = Robolectric.buildActivity(splash::class.java).setup().get()
        var kov: Intent? = null
        // The wait is asserted, so a launcher that never starts a screen fails here rather than at
        // the !! below.
        assertTrue(kepernyo.var_(90) {
            // nextStartedActivity pops the queue, so intents without a component class, such as a
            // permission request, are consumed and skipped. When the queue is empty, break leaves
            // the loop with kov still null and var_ checks again later.
            while (kov == null) kov = (shadowOf(s).nextStartedActivity ?: break).takeIf { it.component?.className != null }
            kov != null
        })
        // Non-null here because the assertion above passed only once kov was set.
        return kov!!
    }

    /**
     * Building with the launcher's Intent gives the activity the same extras it would get when
     * started for real.
     */
    private fun <T : Activity> nyit(i: Intent, c: Class<T>): T = Robolectric.buildActivity(c, i).setup().get()

    private fun pin(m: MainWindow, pin: String) {
        // Each digit is sent as a key named "d" plus the digit, then "return" submits; for
        // example, "1234" sends d1, d2, d3, d4, return.
        for (c in pin) m.KeyUp("d$c")
        m.KeyUp("return")
    }

    @Test
    fun regisztracioElutasitva() {
        // No serial is written in this case, so the launcher is expected to open register.
        val kov = inditas()
        assertEquals(register::class.java.name, kov.component!!.className)
        val r = nyit(kov, register::class.java)
        // Every ir call is asserted, so a field that cannot be found fails the case at that step.
        assertTrue(kepernyo.ir(r, "Pult 1", "Gépnév"))
        assertTrue(kepernyo.ir(r, "anna", "Login"))
        assertTrue(kepernyo.ir(r, "titok", "Jelszó"))
        assertTrue(kepernyo.kattint(r, "Ok"))
        // felho rejects these credentials; the case waits for the error text and then checks that
        // no serial was stored.
        assertTrue(kepernyo.var_(20) { kepernyo.szovegek(r).any { "Hibás loginnév/jelszó" in it } })
        assertEquals("", App.beallitasok!!.ertek("serial"))
    }

    @Test
    fun belepesMunkanapNelkulEsMunkanappal() {
        regisztralt()
        val kov = inditas()
        assertEquals(MainWindow::class.java.name, kov.component!!.className)
        val m = nyit(kov, MainWindow::class.java)
        // what the app loads at start from synced tables is loaded again after the first sync: location name, modifiers
        assertTrue(kepernyo.szovegek(m).toString(), kepernyo.szovegek(m).any { it.startsWith("Kisvendéglő") })
        assertTrue(App.modositok.values.any { it.modosito_nev == "Csípős" })
        val racs = m.findViewById<GridView>(R.id.baloldal)
        val nevek = (0 until racs.adapter.count).map { (racs.adapter.getItem(it) as pincerw).pincernev }
        assertTrue(nevek.toString(), "Kovács Anna" in nevek)
        // aktpincer takes the waiter's position in the grid adapter, so the index is looked up by
        // name.
        m.aktpincer(nevek.indexOf("Kovács Anna"))

        pin(m, "9999")
        // A wrong PIN counts one failure and leaves userid at the -1 that elo set.
        assertEquals(1, m.hibasjelszo)
        assertEquals(-1L, globals.userid)

        // no workday open: the admin screen
        pin(m, "1234")
        // peek leaves the intent on the queue, so the next line can pop it and check its class.
        assertTrue(kepernyo.var_(20) { shadowOf(m).peekNextStartedActivity() != null })
        assertEquals(admin::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        assertEquals(1L, globals.userid)

        // an open workday and shift on this machine: the table map
        adatbazis.ExecuteNonQuery(db(), "INSERT INTO munkanap (munkanapid, tipus, status, nyitas_ido, gep_id) VALUES (?, 1, 0, datetime('now', 'localtime'), 1)", 11L)
        adatbazis.ExecuteNonQuery(db(), "INSERT INTO munkanap (munkanapid, tipus, status, nyitas_ido, gep_id, munkanap_id) VALUES (?, 2, 0, datetime('now', 'localtime'), 1, 11)", 12L)
        // The new rows exist only in the database until munkanapfeltolt and load run, and
        // aktpincer is called again because load rebuilds the screen.
        App.munkanapfeltolt()
        m.load()
        m.aktpincer(nevek.indexOf("Kovács Anna"))
        pin(m, "1234")
        assertTrue(kepernyo.var_(20) { shadowOf(m).peekNextStartedActivity() != null })
        assertEquals(asztalterkep::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    @Test
    fun zaroltFiokNemLephetBe() {
        regisztralt()
        val m = nyit(inditas(), MainWindow::class.java)
        // Putting this hash into the in-memory settings is enough to make the next correct login
        // fail with the suspension text.
        App.beallitasok!!.put("statust", globals.CalculateMD5Hash("tigris"))
        m.aktpincer(0)
        // The first waiter's own PIN is read from the grid item, so the PIN itself is right and
        // only the lock can stop the login.
        pin(m, (m.findViewById<GridView>(R.id.baloldal).adapter.getItem(0) as pincerw).pin)
        assertTrue(kepernyo.var_(5) { kepernyo.szovegek(m).any { "szüneteltetjük" in it } })
        assertNull(shadowOf(m).peekNextStartedActivity())
        assertEquals(-1L, globals.userid)
    }

    @Test
    fun nyelvvaltasEsSzotar() {
        regisztralt()
        val m = nyit(inditas(), MainWindow::class.java)
        assertEquals("Mégsem", App.szava("Mégsem"))
        // orszag3 is expected to switch to German: the dictionary, the status text and the stored
        // nyelv value 3 are all checked below.
        m.findViewById<android.view.View>(R.id.orszag3).performClick()
        assertTrue(kepernyo.var_(10) { App.szava("Mégsem") == "Abbrechen" })
        // A condition that is never true just lets time pass, so the server status text can be
        // redrawn in the new language.
        kepernyo.var_(2) { false }
        // Either connection message is accepted, since only its language is under test.
        assertTrue(m.findViewById<TextView>(R.id.serverstatus).text.toString() in listOf("Serververbindung in Ordnung!", "Keine Serververbindung!"))
        assertEquals("3", adatbazis.ExecuteScalar(db(), "SELECT value FROM settings WHERE var = 'nyelv'"))
        // a text lang.fru lacks stays Hungarian
        assertEquals("Párosítsa ezt a gépet a cloud.ixsavan.hu Raktár / Párosítás oldalán.",
            App.szava("Párosítsa ezt a gépet a cloud.ixsavan.hu Raktár / Párosítás oldalán."))
        // A short text is translated while the longer one is not, so lookup works text by text.
        assertEquals("Betreff:", App.szava("Tárgy:"))
    }

    @Test
    fun uzenetKuldesSzinkronnal() {
        regisztralt()
        val m = nyit(inditas(), MainWindow::class.java)
        // Set directly instead of by PIN login, so the message has a sender.
        globals.userid = 1
        val u = uzenet(m) {}
        u.uzenetgomb_Click()
        val bela = u.cimzetlist.first { it.nev == "Szabó Béla" }
        u.cimzett_valt(bela.ID)
        u.targy = "Ásványvíz, Őszi"
        u.uzenetszoveg = "Holnap 8-ra"
        u.kuldes_Click()
        // The saved message is found by its recipient's ID.
        val id = adatbazis.ExecuteScalarLong(db(), "SELECT uzenet_id FROM uzenet WHERE user_cimzett_id = ?", bela.ID)
        assertTrue(id > 0)
        // The stored subject is passed through ekezetconvert before comparing, so the check is
        // that the accented text comes back intact.
        assertEquals("Ásványvíz, Őszi", App.ekezetconvert(adatbazis.ExecuteScalar(db(), "SELECT targy FROM uzenet WHERE uzenet_id = ?", id)))
        // Waits for the running sync to change the row's syncfel to 1.
        assertTrue(kepernyo.var_(20) { adatbazis.ExecuteScalar(db(), "SELECT syncfel FROM uzenet WHERE uzenet_id = ?", id) == "1" })
        // the messages window over a screen
        uzenet.megnyit(m)
        assertTrue(kepernyo.var_(2) { "Beérkezett üzenetek" in kepernyo.szovegek(m) })
    }

    @Test
    fun semaEsBeallitasokMegmaradnak() {
        val tablak = adatbazis.ExecuteScalarLong(db(), "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'")
        // The database may hold more tables than App.gettablak lists, but never fewer.
        assertTrue(tablak >= App.gettablak().size)
        // An unregistered fresh install is expected to store nyelv as 1.
        assertEquals("1", adatbazis.ExecuteScalar(db(), "SELECT value FROM settings WHERE var = 'nyelv'"))
        adatbazis.ExecuteNonQuery(db(), "UPDATE settings SET value = '1' WHERE var = 'usersorrend'")
        val sorok = adatbazis.ExecuteScalarLong(db(), "SELECT COUNT(*) FROM settings")
        // A second sqlitecheck on an existing database must keep a changed value and add no rows;
        // both facts are checked below.
        App.sqlitecheck()
        assertEquals("1", adatbazis.ExecuteScalar(db(), "SELECT value FROM settings WHERE var = 'usersorrend'"))
        assertEquals(sorok, adatbazis.ExecuteScalarLong(db(), "SELECT COUNT(*) FROM settings"))
    }

    @Test
    fun oraellenorzesEsTetlenKilepes() {
        regisztralt()
        App.betoltes()
        // Cleared first, so the assertNotNull proves that datumido set it.
        globals.idoelteres = null
        splash.datumido()
        assertNotNull(globals.idoelteres)
        // The offset datumido computes must be small in either direction: its absolute value has
        // to stay under 60 000.
        assertTrue(Math.abs(globals.idoelteres!!) < 60_000)

        // written as the settings screen writes it, since the first sync's reload reads the settings table again
        beallit("idletimer" to "1")
        // The in-memory copy is updated too, so the value holds before any reload reads the table.
        App.beallitasok!!.put("idletimer", "1")
        globals.userid = 1
        FruitForm.tevekenyseg()
        val a = Robolectric.buildActivity(szinkronallapot::class.java).setup().get()
        // idleFor advances the paused main looper by 75 seconds without real waiting; the idle
        // timer is expected to have sent the screen back to MainWindow by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(75))
        assertEquals(MainWindow::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
