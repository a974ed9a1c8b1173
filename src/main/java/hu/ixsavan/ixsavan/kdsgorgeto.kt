/*
 * Keeps the vertical scroll state of a list and supplies the Compose pieces that drive and show
 * it. kdsgorgeto holds an offset clamped between maxvalue and 0, so meretek must be fed the
 * visible and content heights before scrolling means anything. kdsgorgetes turns drags into allit
 * calls and a release into a lendit momentum coroutine. Every drag-driven move stamps vonalido,
 * which kdsgorgetosav watches to show a scrollbar for one second, and kdsnyilgomb draws arrow
 * buttons that callers wire to lefele and felfele.
 */
package hu.ixsavan.ixsavan

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class kdsgorgeto {
    // a vegleges eltolas: 0 = a tetejen, negativ = gorgetve (a maxvalue-ig)
    var offset by mutableStateOf(0.0.toFloat())

    // a gorgetes alja: 0, ha belefer a tartalom, kulonben negativ
    var maxvalue by mutableStateOf(0.0.toFloat())

    // a lathato magassag
    var lathatomag by mutableStateOf(0.0.toFloat())

    // az utolso, vonallal jelzett gorgetes ideje
    var vonalido by mutableStateOf(0L)

    // a lepes szorzoja a lefele/felfele gorgetesnel
    var suruseg: Float = 1.0.toFloat()

    // a futo lendulet-gorgetes
    private var lendulet: Job? = null

    // az eltoleshez a tartalom es a lathato terulet magassaga kell
    fun meretek(lathato: Float, tartalom: Float): Unit {
        lathatomag = lathato
        // Example: visible 500 and content 800 give -300, while content 400 gives 0, meaning there
        // is nothing to scroll.
        val uj: Float = min(0f, lathato - tartalom)
        if (maxvalue != uj) { maxvalue = uj }
        // Re-clamps after a size change: an offset of -300 becomes -100 when maxvalue is now -100.
        if (offset < maxvalue) { offset = maxvalue }
        if (offset > 0f) { offset = 0f }
    }

    // az uj eltolas hatarra fogva - true, ha valtozott
    fun allit(uj: Float, vonal: Boolean): Boolean {
        val regi: Float = offset
        // With maxvalue -300, uj 20 becomes 0 and uj -400 becomes -300.
        offset = max(maxvalue, min(0f, uj))
        val vegleges: Float = offset
        // Stamps the time only for a real move that came from a drag or momentum on scrollable
        // content; arrow steps pass false and don't flash the scrollbar.
        if (vegleges != regi && vonal && maxvalue != 0f) {
            vonalido = SystemClock.uptimeMillis()
        }
        return vegleges != regi
    }

    // az alapallapot: a tetejen
    fun alaphelyzet(): Unit {
        // Cancels momentum first, or it would keep moving the list away from the top.
        lendulet?.cancel()
        offset = 0f
    }

    // a lendulet megallitasa
    fun megallit(): Unit { lendulet?.cancel() }

    // van-e tovabb felfele
    val felfeleenged: Boolean
        get() = maxvalue != 0f && offset != 0f

    // van-e tovabb lefele
    val lefeleenged: Boolean
        get() = maxvalue != 0f && offset > maxvalue

    fun lefele(): Unit { allit(offset - 10 * suruseg, false) }

    fun felfele(): Unit { allit(offset + 10 * suruseg, false) }

    // lendulettel gorgeti a listat, fokozatosan lassulva
    fun lendit(hatokor: CoroutineScope, swipe: Float): Unit {
        // Cancels any earlier job so only one momentum loop moves the offset.
        lendulet?.cancel()
        lendulet = hatokor.launch {
            var sebesseg: Float = swipe
            delay(50L)
            while (true) {
                // Velocity drops by 5% of its start value each 50 ms tick, so a swipe of 2 px/ms
                // moves 95, 90, 85 px and so on for about 19 steps. The sign test catches float
                // overshoot past zero, and a zero swipe stops at once. At an edge, allit's
                // clamping ends the visible movement while the loop runs on.
                sebesseg -= swipe * 0.05f
                if ((sebesseg == 0f) || (sign(sebesseg) != sign(swipe))) {
                    break
                }
                allit(offset + sebesseg * 50, true)
                delay(50L)
            }
        }
    }
}

// Húzásra görget (elengedéskor lendülettel), koppintásra a katt a doboz koordinátáival hívódik
@Composable
fun Modifier.kdsgorgetes(g: kdsgorgeto, katt: ((Offset) -> Unit)?): Modifier {
    val hatokor = rememberCoroutineScope()
    val aktkatt = rememberUpdatedState(katt)
    // Drag velocity arrives in px/s; dividing it by 1000 gives px/ms, which lendit multiplies by
    // its 50 ms tick.
    return this
        .draggable(rememberDraggableState { dy -> g.allit(g.offset + dy, true) }, Orientation.Vertical,
            onDragStarted = { g.megallit() }, onDragStopped = { v -> g.lendit(hatokor, v / 1000f) })
        .pointerInput(g) { detectTapGestures(onPress = { g.megallit() }, onTap = { aktkatt.value?.invoke(it) }) }
}

// Görgetősáv: a legutóbbi húzás (vonalido) után 1 mp-ig látszik
@Composable
fun kdsgorgetosav(g: kdsgorgeto, modifier: Modifier) {
    var lathato by remember { mutableStateOf(false) }
    LaunchedEffect(g.vonalido) {
        if (g.vonalido == 0L) return@LaunchedEffect
        lathato = true
        delay(1000)
        lathato = false
    }
    if (!lathato || g.maxvalue == 0f || g.lathatomag <= 0f) return
    Canvas(modifier) {
        // tartalom rebuilds the content height: visible 500 and maxvalue -300 give 800. The thumb
        // is then 5/8 of the bar, and at offset -300 it starts at 3/8, touching the bottom.
        val tartalom = g.lathatomag - g.maxvalue
        val y = -g.offset / tartalom * size.height
        drawRoundRect(Color(0x80000000), Offset(size.width - 6.dp.toPx(), y),
            Size(4.dp.toPx(), size.height * g.lathatomag / tartalom), CornerRadius(2.dp.toPx()))
    }
}

// Lefelé/felfelé görgető nyíl; csak akkor rajzol és kattintható, ha enged
@Composable
fun kdsnyilgomb(lefele: Boolean, enged: Boolean, katt: () -> Unit) {
    // The 50 dp canvas stays in the layout even when disabled, so neighbouring items keep their
    // place; taps are ignored then.
    Canvas(Modifier.size(50.dp).nemvillanokatt { if (enged) katt() }) {
        if (!enged) return@Canvas
        val e = size.width / 50f
        val p = Path()
        if (lefele) { p.moveTo(10f * e, 15f * e); p.lineTo(40f * e, 15f * e); p.lineTo(25f * e, 35f * e) }
        else { p.moveTo(10f * e, 35f * e); p.lineTo(40f * e, 35f * e); p.lineTo(25f * e, 15f * e) }
        p.close()
        drawPath(p, Color(124, 23, 3))
    }
}
