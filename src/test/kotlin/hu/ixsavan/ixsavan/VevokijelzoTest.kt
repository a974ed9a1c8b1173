/*
 * Checks the customer display that vevokijelzo shows on a second screen, with the vevokijelzo and
 * vevoborravalo settings on. A saved two-Kola order is reopened. The display should then show the
 * line and its 1000 total, and a tip tapped there should become the expected tip on the payment
 * form. vevokijelzo keeps static state, so setup stops it and empties it, and the teardown drains
 * the main looper. Without a second display, the feature stays inactive.
 */
package hu.ixsavan.ixsavan

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The customer display on a second screen: the order's lines and total, the tip chosen there reaching the payment screen. */
@RunWith(RobolectricTestRunner::class)
class VevokijelzoTest {
    @Before
    fun elokeszit() {
        val peldany = adatbazis::class.java.getDeclaredField("peldany").apply { isAccessible = true }
        (peldany.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
        peldany.set(null, null)
        App.sqlitecheck()
        // the double-tap guard keeps the last tap's time from the previous test, while Robolectric's clock restarts: let the first tap through
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.setLong(null, -400L)
        App.beallitasok = FruitBeallitas().apply {
            put("maxkockasor", "10"); put("maxkockaoszlop", "7"); put("gyorsgomb", "0"); put("csakborravalo", "1")
            put("vevokijelzo", "1"); put("vevoborravalo", "1")
        }
        App.gepid = 1; App.helyszin = 1; App.aktmunkanap = 7; globals.userid = 3
        val db = adatbazis.kapcsolat()
        db.execSQL("INSERT INTO kategoria (kategoriaid, kategorianev, kategoriaszulo) VALUES (10, 'Italok', 0)")
        db.execSQL("INSERT INTO termek (termekid, nev, szulo, pult_lat1) VALUES (100, 'Kola', 10, 1)")
        db.execSQL("INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz) VALUES (1000, 100, 500, 1)")
        db.execSQL("INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev, alappenznem) VALUES (0, 'Készpénz', 'Ft', 'Ft', 1)")
        App.modositokbetolt()
        globals.forgalommezok = forgalommezoktype().apply { asztal_rendeles = 200; rendeles = 500; rendeles_modositok = 700; fruitlog = 10 }
        // Stops any display from the previous test and clears its lines and total, since that
        // state outlives the activity.
        vevokijelzo.leallit()
        vevokijelzo.frissitkozvetlen(listOf(), 0.0)
    }

    // Compose's UI dispatcher waits for its own posted message, which the next test's looper reset would drop for good
    @After
    fun vege() = shadowOf(Looper.getMainLooper()).idle()

    private fun masodikkijelzo() {
        val id = ShadowDisplayManager.addDisplay("w1024dp-h600dp", 2) // Display.TYPE_EXTERNAL
        val dm = App.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The presentation flag lets vevokijelzo pick up the added display.
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
    }

    /**
     * Runs pending main-looper work first, then reads every text node under the presentation's
     * window. It returns an empty list when nothing is shown.
     */
    private fun kijelzoszovegek(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val d = vevokijelzo.presentation?.window?.decorView ?: return listOf()
        return kepernyo.csomopontok(d).map { kepernyo.szoveg(it) }
    }

    /** Saved order of two Kola (1000 Ft), closed, then opened again from the table. */
    private fun rendeles(): termekfelutes {
        termekfelutes.megnyit(App.context, -1, 5, 2, 1, 0, 0)
        val c = Robolectric.buildActivity(termekfelutes::class.java).setup()
        c.get().aktkategoria = 10
        c.get().gombnezetkitesz()
        repeat(2) { c.get().kocka_Click(c.get().gombnezet.first { it.termekid == 100L }) }
        assertTrue(c.get().mentes(false))
        // Destroying the first activity and draining the looper finishes its closing before order
        // 201 is reopened.
        c.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        termekfelutes.megnyit(App.context, 201, 5, 2, 1, 0, 0)
        val f = Robolectric.buildActivity(termekfelutes::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return f
    }

    @Test
    fun rendelesEsBorravaloAKijelzon() {
        masodikkijelzo()
        val f = rendeles()
        assertNotNull(vevokijelzo.presentation)
        val sz = kijelzoszovegek()
        assertTrue(sz.toString(), sz.any { it.contains("Kola") })
        // The total is formatted with Math.ToString, so it matches the display's own number
        // format.
        assertTrue(sz.toString(), sz.any { it.contains(Math.ToString(1000.0)) })

        // A vevő a kijelzőn 10% borravalót választ: a fizetési képernyő elvárt borravalója lesz.
        assertTrue(kepernyo.kattint(f, "10%"))
        // valasztott() reports that the customer picked a tip.
        assertTrue(vevokijelzo.valasztott())
        f.fizet_folytat(0)
        val ff = f.fizetesform!!
        assertEquals(10, ff.elvborszaz)
        // 10% of the 1000 total is 100.
        assertEquals(100.0, ff.elvaltborravalo, 0.001)
    }

    @Test
    fun masodikKijelzoNelkul() {
        val f = rendeles()
        // Without a presentation display, the feature stays inactive even though the settings
        // enable it.
        assertFalse(vevokijelzo.aktiv())
        assertEquals(2, f.osszessor().sumOf { it.termekdarab }.toInt())
        f.fizet_folytat(0)
        // No tip was chosen on a display, so the payment form expects 0%.
        assertEquals(0, f.fizetesform!!.elvborszaz)
    }
}
