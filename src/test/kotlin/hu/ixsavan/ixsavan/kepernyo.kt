/*
 * Reads and drives a Robolectric-hosted activity for tests. gyokerek gives the window roots, and
 * bejar walks each one's visible Views. For Compose hosts, the semantics nodes (csomopontok) or
 * placed layout nodes (retegek) are collected after a forced measure and layout. kattint resolves
 * a target in a fixed order: a Compose node by exact, then prefix text; a textless control; a
 * clickable View by id name or text; and finally an AdapterView row. It then touches or clicks
 * that target and advances the main looper past the gesture. ir sets text through the SetText
 * semantics action, var_ polls a condition while advancing the looper, and kep draws windows into
 * a PNG.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.app.Presentation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsInfo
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

    /**
     * Depth-first, parent before children. A View that is not VISIBLE ends the walk there, so its
     * whole subtree is skipped, even children that are themselves marked visible.
     */
    private fun bejar(v: View, f: (View) -> Unit) {
        if (v.visibility != View.VISIBLE) return
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) bejar(v.getChildAt(i), f)
    }

    /**
     * Nodes are unmerged, so a label inside a button is its own node with its own text. A window
     * with several Compose roots gets their lists concatenated in walk order.
     */
    fun csomopontok(gyoker: View): List<SemanticsNode> {
        val l = ArrayList<SemanticsNode>()
        // the host draws no frames, so a pending measure (e.g. a lazy list's new items) is done here, as a frame would
        bejar(gyoker) { if (it is ViewRootForTest) { it.measureAndLayoutForTest(); l += it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) } }
        return l
    }

    /**
     * Text parts are joined with spaces and the editable text is appended without a separator. For
     * example, Text ["Total", "1200"] gives "Total 1200".
     */
    fun szoveg(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).joinToString(" ") { it.text } +
        (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /** Every visible text: TextViews, then Compose texts, dialogs first. */
    fun szovegek(a: Activity): List<String> = gyokerek(a).flatMap { szovegek(it) }

    /** One window's visible texts: TextViews, then Compose texts. */
    fun szovegek(g: View): List<String> {
        val l = ArrayList<String>()
        // Only non-empty TextViews are listed. An EditText is a TextView, so typed input is listed
        // as well.
        bejar(g) { if (it is TextView && it.text.isNotEmpty()) l += it.text.toString() }
        csomopontok(g).map { szoveg(it) }.filter { it.isNotBlank() }.forEach { l += it }
        return l
    }

    /** Whether the window is the customer display (a Presentation on a second screen). */
    fun masodikkijelzo(g: View) = ShadowDialog.getShownDialogs().any { it is Presentation && it.window?.decorView === g }

    /** Every placed layout node of the window's Compose roots, in drawing order (a later one lies over an earlier one). */
    private fun retegek(gyoker: View): List<SemanticsInfo> {
        val l = ArrayList<SemanticsInfo>()
        // An unplaced or deactivated node cuts off its whole subtree. Otherwise a parent is added
        // before its children, so the list is a pre-order walk, which elerheto and nevtelen use as
        // drawing order.
        fun gyujt(n: SemanticsInfo) { if (n.isPlaced && !n.isDeactivated) { l += n; n.childrenInfo.forEach { gyujt(it) } } }
        bejar(gyoker) { if (it is ViewRootForTest) { it.measureAndLayoutForTest(); gyujt(it.semanticsOwner.unmergedRootSemanticsNode.layoutInfo as SemanticsInfo) } }
        return l
    }

    /** Whether a touch on the node is handled there: a click action or a pointer input (the app's buttons listen with that alone). */
    private fun vezerlo(n: LayoutInfo) = (n as? SemanticsInfo)?.semanticsConfiguration?.getOrNull(SemanticsActions.OnClick) != null ||
        n.getModifierInfo().any { it.modifier.javaClass.simpleName == "SuspendPointerInputElement" }

    /** Of the elements with the same text, the one on top: not under a control drawn later (a panel or keypad laid over the
     *  screen); of those the first in a control of its own (a button, not a title on a panel that takes the touches). */
    private fun elerheto(g: View, jeloltek: List<SemanticsNode>): SemanticsNode? {
        // With one candidate or none there is nothing to choose between, so the layer walk is
        // skipped.
        if (jeloltek.size < 2) return jeloltek.firstOrNull()
        val l = retegek(g)
        // The sequence starts with the node itself, so a node counts among its own ancestors.
        fun osei(n: LayoutInfo) = generateSequence(n) { it.parentInfo }
        val szabad = jeloltek.filter { j ->
            val k = j.boundsInWindow.center
            // A candidate is covered when a control listed after it, and not inside it, contains
            // its centre. For example, an "OK" under a keypad drawn later at the same spot is
            // dropped because a key covers its centre.
            l.drop(l.indexOf(j.layoutInfo) + 1).none { x -> vezerlo(x) && j.layoutInfo !in osei(x) && x.coordinates.boundsInWindow().contains(k) }
        }
        // Among uncovered candidates, one wins if its nearest control (itself included) holds no
        // other candidate. A button's own label thus beats a title sharing a clickable panel with
        // other matches. Failing that, the first uncovered candidate is taken, else the first
        // candidate.
        return szabad.firstOrNull { j -> osei(j.layoutInfo).firstOrNull { vezerlo(it) }.let { v -> v != null && jeloltek.none { it !== j && v in osei(it.layoutInfo) } } }
            ?: szabad.firstOrNull() ?: jeloltek.first()
    }

    /** A control without text, by a name: an image drawn from the drawable of that name (an icon button), or `<label>=[n]`,
     *  the n-th (1st) control drawn after the text label (a dropdown showing no text, a key drawn without text). */
    private fun nevtelen(gyoker: View, nev: String): Offset? {
        val l = retegek(gyoker)
        // Greedy (.+) takes everything up to the last "=" as the label. "Qty=2" asks for the
        // second control after "Qty", while "Qty=" has no digits and falls back to the first.
        val cimke = Regex("(.+)=(\\d*)").matchEntire(nev)
        val n = if (cimke != null) {
            // indexOfLast picks the label drawn last (the one on top). The label must equal the
            // node's whole joined Text.
            val i = l.indexOfLast { it.semanticsConfiguration?.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { t -> t.text } == cimke.groupValues[1] }
            if (i < 0) return null
            // The count runs over every control after the label in pre-order, not only its
            // siblings. An index out of range, including n = 0, gives null.
            l.drop(i + 1).filter { vezerlo(it) }.getOrNull((cimke.groupValues[2].toIntOrNull() ?: 1) - 1)
        } else {
            // Only names shaped like resource identifiers are looked up. getIdentifier gives 0
            // when no drawable has that name, and that ends the search with null.
            val id = if (nev.matches(Regex("[a-z_][a-z0-9_]*"))) gyoker.resources.getIdentifier(nev, "drawable", gyoker.context.packageName) else 0
            // A fresh painter is built for the comparison below, so a match needs BitmapPainter
            // equality by value, not by identity.
            val festo = (if (id == 0) null else kepcache.bitmap(id))?.let { BitmapPainter(it) } ?: return null
            // lastOrNull takes the topmost node drawing that painter. The painter is read by
            // reflection through the element's getPainter method.
            l.lastOrNull { c -> c.getModifierInfo().any { it.modifier.javaClass.simpleName == "PainterElement" &&
                it.modifier.javaClass.getMethod("getPainter").apply { isAccessible = true }.invoke(it.modifier) == festo } }
        }
        // The result is the centre in window coordinates, which erint dispatches directly to the
        // window's root view.
        return n?.coordinates?.boundsInWindow()?.center
    }

    /** A touch at k (a long press when hosszu), since buttons may listen with pointerInput alone (no click action). */
    private fun erint(g: View, k: Offset, hosszu: Boolean) {
        // Down and up share t as their gesture start time, which makes them one gesture.
        val t = SystemClock.uptimeMillis()
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.x, k.y, 0))
        // a long press is held past the long-press timeout, on the looper's clock and in real time
        repeat(if (hosszu) 10 else 1) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (hosszu) 100 else 50)); if (hosszu) Thread.sleep(100) }
        g.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, k.x, k.y, 0))
        // After the up, the looper is advanced 450 ms so that delayed work posted by the touch
        // runs before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
    }

    /** Clicks (hosszu: long-presses) the visible element on top whose text is (or starts with) szoveg, a control named
     *  as in nevtelen, or the View with that id name; the screen's own windows first, the customer display last. */
    fun kattint(a: Activity, szoveg: String, hosszu: Boolean = false): Boolean {
        // Sorting by a Boolean is stable and puts false first, so the customer display comes last
        // and the other windows keep gyokerek's order (latest dialog first).
        for (g in gyokerek(a).sortedBy { masodikkijelzo(it) }) {
            val l = csomopontok(g)
            // Prefix matches are tried only when nothing matches exactly. For example, "Pay" finds
            // "Pay 1200" only if no node reads exactly "Pay".
            val n = elerheto(g, l.filter { szoveg(it) == szoveg }.ifEmpty { l.filter { szoveg(it).startsWith(szoveg) } })
            val k = n?.boundsInWindow?.center ?: nevtelen(g, szoveg)
            // The first window with any hit returns at once, so later windows are never searched.
            if (k != null) { erint(g, k, hosszu); return true }
            var talalt: View? = null
            bejar(g) {
                // getResourceEntryName throws Resources.NotFoundException for an id without a
                // resource name, and runCatching turns that into null.
                val nev = if (it.id != View.NO_ID) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
                // Only Views with click listeners qualify, and the first one in walk order is
                // kept.
                if (talalt == null && it.hasOnClickListeners() && (nev == szoveg || it is TextView && it.text.toString() == szoveg)) talalt = it
            }
            // performClick and performLongClick call the listeners directly, with no touch events.
            talalt?.let { if (hosszu) it.performLongClick() else it.performClick(); return true }
            // a row of a list or grid (GridView/ListView): an item click
            var sor: Pair<AdapterView<*>, Int>? = null
            bejar(g) { v ->
                if (sor == null && v is AdapterView<*>) for (i in 0 until v.childCount)
                    bejar(v.getChildAt(i)) { if (sor == null && it is TextView && it.text.toString() == szoveg) sor = Pair(v, i) }
            }
            // Child i is the i-th visible row, so its adapter position is firstVisiblePosition +
            // i. For example, with rows scrolled to start at 5, child 2 is position 7.
            sor?.let { (v, i) -> v.performItemClick(v.getChildAt(i), v.firstVisiblePosition + i, v.adapter.getItemId(v.firstVisiblePosition + i)); return true }
        }
        return false
    }

    /** Types into the editable field after the label nev, else into the focused field, else the first one. */
    fun ir(a: Activity, szoveg: String, nev: String? = null): Boolean {
        // Windows are taken in gyokerek order, without moving the customer display last as kattint
        // does.
        for (g in gyokerek(a)) {
            val l = csomopontok(g)
            val mezok = l.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            if (mezok.isEmpty()) continue
            // The search starts at the first node whose text equals nev, in unmerged order. The
            // field taken is the first editable node from there on. If there is none, m is null
            // and the window is skipped.
            val m = if (nev != null) l.dropWhile { szoveg(it) != nev }.firstOrNull { it in mezok }
                else mezok.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: mezok[0]
            // The action's Boolean result is not checked. Only a missing field or action moves on
            // to the next window.
            m?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(szoveg)) ?: continue
            return true
        }
        return false
    }

    /** Advances the main looper in 200 ms steps (background threads get real time too) until kesz holds. */
    fun var_(masodperc: Int, kesz: () -> Boolean): Boolean {
        // There are masodperc × 5 checks 200 ms apart on the looper clock, plus a final one. For
        // example, 3 s gives 15 rounds, and 0 gives a single check.
        repeat(masodperc * 5) {
            if (kesz()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Each 40 ms real sleep lets background threads progress while the looper clock moves
            // 200 ms.
            Thread.sleep(40)
        }
        return kesz()
    }

    /** Saves the screen (activity window, with its dialogs drawn over it) as a PNG. */
    fun kep(a: Activity, fajl: File) = kep(gyokerek(a).filterNot { masodikkijelzo(it) }, fajl)

    /** Saves the windows (the last one at the bottom) as one PNG. */
    fun kep(ablakok: List<View>, fajl: File) {
        // The last window is the bottom one, and its size sets the bitmap. A root not yet laid out
        // (size 0) falls back to 1280×800.
        val d = ablakok.last()
        val w = if (d.width > 0) d.width else 1280
        val h = if (d.height > 0) d.height else 800
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Windows are drawn bottom first, so dialogs listed earlier end up painted over the
        // activity window.
        for (g in ablakok.reversed()) g.draw(c)
        fajl.parentFile?.mkdirs()
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
        fajl.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
