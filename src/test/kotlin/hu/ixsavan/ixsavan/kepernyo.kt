package hu.ixsavan.ixsavan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test-side reading and driving of what a screen shows: View texts and Compose semantics, dialogs on top first. */
object kepernyo {
    /** The window roots of an activity: its shown dialogs (latest first), then its own window. */
    fun gyokerek(a: Activity): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity.let { o -> o == null || o === a } }
            .reversed().mapNotNull { it.window?.decorView } + a.window.decorView

    private fun bejar(v: View, f: (View) -> Unit) {
        if (v.visibility != View.VISIBLE) return
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) bejar(v.getChildAt(i), f)
    }

    fun csomopontok(gyoker: View): List<SemanticsNode> {
        val l = ArrayList<SemanticsNode>()
        // the host draws no frames, so a pending measure (e.g. a lazy list's new items) is done here, as a frame would
        bejar(gyoker) { if (it is ViewRootForTest) { it.measureAndLayoutForTest(); l += it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) } }
        return l
    }

    fun szoveg(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).joinToString(" ") { it.text } +
        (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /** Every visible text: TextViews, then Compose texts, dialogs first. */
    fun szovegek(a: Activity): List<String> {
        val l = ArrayList<String>()
        for (g in gyokerek(a)) {
            bejar(g) { if (it is TextView && it.text.isNotEmpty()) l += it.text.toString() }
            csomopontok(g).map { szoveg(it) }.filter { it.isNotBlank() }.forEach { l += it }
        }
        return l
    }

    /** Clicks the topmost visible element whose text is (or starts with) szoveg, or the View with that id name. */
    fun kattint(a: Activity, szoveg: String): Boolean {
        for (g in gyokerek(a)) {
            val n = csomopontok(g).firstOrNull { szoveg(it) == szoveg } ?: csomopontok(g).firstOrNull { szoveg(it).startsWith(szoveg) }
            if (n != null) {
                // a touch, since buttons may listen with pointerInput alone (no click action)
                val k = n.boundsInWindow.center
                val t = SystemClock.uptimeMillis()
                g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.x, k.y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, k.x, k.y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
                return true
            }
            var talalt: View? = null
            bejar(g) {
                val nev = if (it.id != View.NO_ID) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
                if (talalt == null && it.hasOnClickListeners() && (nev == szoveg || it is TextView && it.text.toString() == szoveg)) talalt = it
            }
            talalt?.let { it.performClick(); return true }
            // a row of a list or grid (GridView/ListView): an item click
            var sor: Pair<AdapterView<*>, Int>? = null
            bejar(g) { v ->
                if (sor == null && v is AdapterView<*>) for (i in 0 until v.childCount)
                    bejar(v.getChildAt(i)) { if (sor == null && it is TextView && it.text.toString() == szoveg) sor = Pair(v, i) }
            }
            sor?.let { (v, i) -> v.performItemClick(v.getChildAt(i), v.firstVisiblePosition + i, v.adapter.getItemId(v.firstVisiblePosition + i)); return true }
        }
        return false
    }

    /** Types into the editable field after the label nev, else into the focused field, else the first one. */
    fun ir(a: Activity, szoveg: String, nev: String? = null): Boolean {
        for (g in gyokerek(a)) {
            val l = csomopontok(g)
            val mezok = l.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            if (mezok.isEmpty()) continue
            val m = if (nev != null) l.dropWhile { szoveg(it) != nev }.firstOrNull { it in mezok }
                else mezok.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: mezok[0]
            m?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(szoveg)) ?: continue
            return true
        }
        return false
    }

    /** Advances the main looper in 200 ms steps (background threads get real time too) until kesz holds. */
    fun var_(masodperc: Int, kesz: () -> Boolean): Boolean {
        repeat(masodperc * 5) {
            if (kesz()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(40)
        }
        return kesz()
    }

    /** Saves the screen (activity window, with its dialogs drawn over it) as a PNG. */
    fun kep(a: Activity, fajl: File) {
        val d = a.window.decorView
        val w = if (d.width > 0) d.width else 1280
        val h = if (d.height > 0) d.height else 800
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        for (g in gyokerek(a).reversed()) g.draw(c)
        fajl.parentFile?.mkdirs()
        fajl.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
