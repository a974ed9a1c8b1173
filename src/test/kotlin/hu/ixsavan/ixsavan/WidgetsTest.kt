package hu.ixsavan.ixsavan

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetsTest {
    @Before fun elo() {
        App.context = RuntimeEnvironment.getApplication()
        // a kattintásvédő állapota tesztek között megmaradna (az óra tesztenként újraindul)
        kattintasvedo::class.java.getDeclaredField("utolso").apply { isAccessible = true }.setLong(kattintasvedo, 0L)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun gyoker(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) gyoker(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun mutat(tartalom: @Composable () -> Unit): ViewRootForTest {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { tartalom() }
        idle(500)
        return gyoker(a.window.decorView)!!
    }

    private fun szovegek(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text }
    private fun csomopont(r: ViewRootForTest, szoveg: String) =
        r.semanticsOwner.getAllSemanticsNodes(false).first { szovegek(it) == listOf(szoveg) }

    private fun erint(r: ViewRootForTest, szoveg: String, akcio: Int, le: Long) {
        val k = csomopont(r, szoveg).boundsInRoot.center
        val e = MotionEvent.obtain(le, SystemClock.uptimeMillis(), akcio, k.x, k.y, 0)
        r.view.dispatchTouchEvent(e); e.recycle()
    }

    private fun koppint(r: ViewRootForTest, szoveg: String) {
        val le = SystemClock.uptimeMillis()
        erint(r, szoveg, MotionEvent.ACTION_DOWN, le); idle(20)
        erint(r, szoveg, MotionEvent.ACTION_UP, le); idle(20)
    }

    @Test fun feketegombEgyszerFutDuplaKattintasVedett() {
        var db = 0
        val r = mutat { FeketeGomb("Gomb", true, 150, 50) { db++ } }
        koppint(r, "Gomb")
        assertEquals(1, db)
        koppint(r, "Gomb")                    // a 400 ms-es védelmi időn belül
        assertEquals(1, db)
        idle(500)
        koppint(r, "Gomb")
        assertEquals(2, db)
    }

    @Test fun feketegombNyomvaTartvaIsmetel() {
        var db = 0
        val r = mutat { FeketeGomb("+", true, 100, 50, ismetel = true) { db++ } }
        val le = SystemClock.uptimeMillis()
        erint(r, "+", MotionEvent.ACTION_DOWN, le)
        repeat(40) { Thread.sleep(25); idle(25) }
        erint(r, "+", MotionEvent.ACTION_UP, le); idle(20)
        val nyomva = db
        assertTrue("ismétlések: $nyomva", nyomva >= 3)
        repeat(10) { Thread.sleep(20); idle(20) }
        assertEquals(nyomva, db)              // elengedés után nincs több
    }

    @Test fun bevitelimezoAtadjaASzovegetJelszotElrejt() {
        var nev by mutableStateOf("")
        var jelszo by mutableStateOf("")
        val r = mutat {
            bevitelimezo("Név:", nev) { nev = it }
            bevitelimezo("", jelszo, password = true) { jelszo = it }
        }
        val mezok = r.semanticsOwner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        assertEquals(2, mezok.size)
        mezok[0].config[SemanticsActions.SetText].action!!(AnnotatedString("Kiss Anna")); idle(50)
        mezok[1].config[SemanticsActions.SetText].action!!(AnnotatedString("titok")); idle(50)
        assertEquals("Kiss Anna", nev)
        assertEquals("titok", jelszo)
        val ujra = r.semanticsOwner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        assertEquals("Kiss Anna", ujra[0].config[SemanticsProperties.EditableText].text)
        assertTrue(ujra[1].config.contains(SemanticsProperties.Password))
        assertFalse(ujra[1].config[SemanticsProperties.EditableText].text.contains("titok"))
    }

    @Test fun felugroUzenetMutatjaEsVisszaadjaAValaszt() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var valasz = -1
        felugro.uzenet(a, "Figyelem!", "Jelöljön ki egy foglalást!", msgtipus.OkMegsem) { valasz = it }
        idle(500)
        val r = gyoker(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val szoveg = r.semanticsOwner.getAllSemanticsNodes(true).flatMap { szovegek(it) }.joinToString("|")
        assertTrue(szoveg, szoveg.contains("Figyelem!") && szoveg.contains("Jelöljön ki egy foglalást!"))
        koppint(r, "Mégsem")
        assertEquals(0, valasz)
        felugro.uzenet(a, "Hiba", "Sikertelen foglalás!", felugro.uzenetapp) { valasz = it }
        idle(500)
        idle(500)
        koppint(gyoker(ShadowDialog.getLatestDialog().window!!.decorView)!!, "Ok")
        assertEquals(1, valasz)
    }

    @Test fun lenyiloValasztottIdtAdja() {
        var valasztott: Long = -1
        val r = mutat { lenyilo(listOf(1L to "Első", 2L to "Második"), 1L) { valasztott = it } }
        koppint(r, "Első")
        idle(500)
        val ablak = gyoker(ShadowDialog.getLatestDialog().window!!.decorView)!!
        koppint(ablak, "Második")
        idle(500)
        koppint(ablak, "Ok")
        assertEquals(2L, valasztott)
    }
}
