/*
 * Shows latitude/longitude markers on OpenStreetMap tiles inside a modal panel. Positions are kept
 * in normalized Mercator units, where the whole world spans 0..1. At a zoom z the world is
 * 256·density·2^z pixels wide, and every screen conversion uses that width together with the
 * center kx, ky. On the first usable layout illeszt fits the view to the markers once. After that,
 * the slider and pinch gestures change zoom and center, taps select a marker, the Canvas draws
 * tiles and pins, and a box over the map shows the selected marker's tooltip.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

// OpenStreetMap csempés térkép Web Mercator vetítéssel, Compose Canvas-ra rajzolva.
// Nagyítás/mozgatás csípéssel, jelölő kiválasztása koppintással.
class terkep(
    private val kord1: List<Double>, // szélesség, lat
    private val kord2: List<Double>, // hosszúság, lon
    private val tooltip: List<String>,
) {
    /**
     * These bounds limit the slider, pinch zoom and the fitting loop alike.
     */
    private val minzoom = 10.0
    private val maxzoom = 19.0
    /**
     * Zoom may be fractional; tiles are drawn at the rounded level and scaled to fill the exact
     * world width.
     */
    private var zoom by mutableStateOf(17.0)
    private var kx by mutableStateOf(0.5) // középpont normalizált Mercator-koordinátában (0..1)
    private var ky by mutableStateOf(0.5)
    /**
     * -1 means nothing is selected; otherwise it is an index shared by kord1, kord2 and tooltip.
     */
    private var kijelolt by mutableStateOf(-1)
    // A csempe-betöltő visszahívása növeli — ez rajzoltatja újra a Canvast.
    private var frissites by mutableStateOf(0)
    /**
     * This is a plain field, not state, so setting it triggers no recomposition; once set, later
     * resizes keep the user's current view.
     */
    private var illesztve = false

    /**
     * Maps longitude -180..180 linearly to 0..1, so 0° gives 0.5.
     */
    private fun mx(lon: Double): Double = (lon + 180.0) / 360.0

    /**
     * Web Mercator y: the equator gives 0.5 because ln(tan 0 + 1/cos 0) = 0, and northern
     * latitudes give smaller values.
     */
    private fun my(lat: Double): Double {
        val radLat = Math.toRadians(lat)
        return (1.0 - ln(tan(radLat) + 1.0 / cos(radLat)) / PI) / 2.0
    }

    @Composable
    fun felulet(bezar: () -> Unit) {
        // Density scales the 256-pixel tile grid, so map detail stays the same physical size on
        // every screen.
        val d = LocalDensity.current.density
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(maxWidth * 4f / 6f, maxHeight * 0.85f).FruitHatter(3)) {
                Column(Modifier.fillMaxSize().padding(10.dp).FruitHatter(2).padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Slider(
                        value = zoom.toFloat(),
                        onValueChange = { zoom = it.toDouble().coerceIn(minzoom, maxzoom) },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = minzoom.toFloat()..maxzoom.toFloat(),
                        colors = SliderDefaults.colors(thumbColor = fruitszin.sotetszurke, activeTrackColor = Color(0xFF1059FF)),
                    )
                    // The weight gives the map all height left after the slider and button, and
                    // clipToBounds keeps partly visible tiles and pins inside the border.
                    Box(Modifier.fillMaxWidth().weight(1f).clipToBounds().border(1.dp, Color(0xFF999999))) {
                        terkepnezet(d)
                        Text("© OpenStreetMap közreműködők", color = Color(0xFF333333), fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp).background(Color(0xB0FFFFFF)).padding(horizontal = 4.dp, vertical = 1.dp))
                    }
                    Box(Modifier.padding(top = 10.dp)) { FeketeGomb(App.szava("Ok"), true, 150) { bezar() } }
                }
            }
        }
    }

    /**
     * Fits the markers into the view. It takes their bounding box, widened by 0.01° on each side,
     * centers on it, then steps down from maxzoom by whole levels until both spans fit. Example:
     * an x span of 0.0001 with d = 2 in a 1000 px box gives 838 px at z = 14 but 1677 px at z =
     * 15, so the result is 14.
     */
    private fun illeszt(szel: Float, mag: Float, d: Float) {
        // The first size report can be zero. Returning before the flag is set lets a later real
        // size still trigger the fit.
        if (illesztve || szel <= 0 || mag <= 0) return
        illesztve = true
        // With no markers, a fixed fallback center at zoom 15 is used.
        if (kord1.isEmpty()) { kx = mx(19.0402); ky = my(47.4979); zoom = 15.0; return }
        val txMin = mx(kord2.min() - 0.01); val txMax = mx(kord2.max() + 0.01)
        val tyMin = my(kord1.max() + 0.01) // északabb = kisebb y
        val tyMax = my(kord1.min() - 0.01)
        kx = (txMin + txMax) / 2; ky = (tyMin + tyMax) / 2
        var z = maxzoom
        while (z > minzoom && ((txMax - txMin) * 256.0 * d * 2.0.pow(z) > szel || (tyMax - tyMin) * 256.0 * d * 2.0.pow(z) > mag)) z -= 1.0
        zoom = z
    }

    @Composable
    private fun terkepnezet(d: Float) {
        // Kept so the tooltip box, which sits outside the Canvas, knows the view size.
        var meret by remember { mutableStateOf(IntSize.Zero) }
        Box(
            Modifier.fillMaxSize()
                .onSizeChanged { meret = it; illeszt(it.width.toFloat(), it.height.toFloat(), d) }
                .pointerInput(Unit) {
                    // The world point under the pinch centroid is found with the old width w0, and
                    // the center is moved so that point stays under the centroid at the new width
                    // w1. The pan is then subtracted. ln(factor)/ln 2 turns a scale factor into
                    // zoom levels, so a factor of 2 adds exactly 1.
                    detectTransformGestures { central, pan, zoomSzorzo, _ ->
                        val w0 = 256.0 * d * 2.0.pow(zoom)
                        val ujzoom = (zoom + ln(zoomSzorzo.toDouble()) / ln(2.0)).coerceIn(minzoom, maxzoom)
                        val w1 = 256.0 * d * 2.0.pow(ujzoom)
                        // a csipés alatti pont helyben maradjon
                        val alatt_x = kx + (central.x - size.width / 2.0) / w0
                        val alatt_y = ky + (central.y - size.height / 2.0) / w0
                        // Clamping keeps the center inside the world square.
                        kx = (alatt_x - (central.x - size.width / 2.0) / w1 - pan.x / w1).coerceIn(0.0, 1.0)
                        ky = (alatt_y - (central.y - size.height / 2.0) / w1 - pan.y / w1).coerceIn(0.0, 1.0)
                        zoom = ujzoom
                    }
                }
                .pointerInput(Unit) {
                    // Hit-tests each pin within 25 dp on either side, and from 45 dp above its tip
                    // to 5 dp below it. When pins overlap, the last index wins. A tap on empty map
                    // clears the selection.
                    detectTapGestures { p ->
                        val w = 256.0 * d * 2.0.pow(zoom)
                        var talalt = -1
                        for (i in kord1.indices) {
                            val sx = (mx(kord2[i]) - kx) * w + size.width / 2.0
                            val sy = (my(kord1[i]) - ky) * w + size.height / 2.0
                            if (abs(p.x - sx) < 25 * d && p.y > sy - 45 * d && p.y < sy + 5 * d) talalt = i
                        }
                        kijelolt = talalt
                    }
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                frissites // olvasva: a változása újrarajzoltat
                drawRect(Color(0xFFE8E4DC)) // háttér a hiányzó csempék helyén
                val w = 256.0 * d * 2.0.pow(zoom)
                // The tile level is zoom rounded to the nearest integer, and t is one tile's size
                // on screen. For example, zoom 16.6 uses level 17 with tiles about 194·d px wide.
                val z = Math.round(zoom).toInt().coerceIn(0, 19)
                val n = 1 shl z
                val t = w / n
                // bal and fent are the normalized coordinates of the view's top-left corner.
                val bal = kx - size.width / 2.0 / w
                val fent = ky - size.height / 2.0 / w
                // The visible tile index ranges are clamped to 0..n-1, so nothing is requested
                // outside the world.
                val tx1 = floor(n * bal).toInt().coerceAtLeast(0); val tx2 = floor((bal + size.width / w) * n).toInt().coerceAtMost(n - 1)
                val ty1 = floor(n * fent).toInt().coerceAtLeast(0); val ty2 = floor((fent + size.height / w) * n).toInt().coerceAtMost(n - 1)
                for (cx in tx1..tx2) for (cy in ty1..ty2) {
                    val kep = osm.csempe(z, cx, cy) { frissites++ } ?: continue // üres terület a betöltésig
                    val x = ((cx / n.toDouble() - bal) * w).toFloat()
                    val y = ((cy / n.toDouble() - fent) * w).toFloat()
                    // One extra pixel makes neighboring tiles overlap, which covers gaps left by
                    // flooring their offsets.
                    val s = ceil(t).toInt() + 1
                    drawImage(kep, dstOffset = IntOffset(floor(x).toInt(), floor(y).toInt()), dstSize = IntSize(s, s), filterQuality = FilterQuality.Medium)
                }
                // Pins are drawn after all tiles so they stay on top. Each pin is a teardrop with
                // its tip at the marker position and a white dot 29 dp above it.
                for (i in kord1.indices) {
                    val sx = ((mx(kord2[i]) - bal) * w).toFloat();  val sy = ((my(kord1[i]) - fent) * w).toFloat()
                    val p = Path(); p.moveTo(sx, sy)
                    p.cubicTo(sx - 4 * d, sy - 14 * d, sx - 14 * d, sy - 18 * d, sx - 14 * d, sy - 28 * d)
                    p.cubicTo(sx - 14 * d, sy - 46 * d, sx + 14 * d, sy - 46 * d, sx + 14 * d, sy - 28 * d)
                    p.cubicTo(sx + 14 * d, sy - 18 * d, sx + 4 * d, sy - 14 * d, sx, sy)
                    p.close()
                    drawPath(p, Color(if (i == kijelolt) 0xFF1059FF else 0xFFF07800))
                    drawPath(p, color = Color.Black, style = Stroke(1.5f * d))
                    drawCircle(Color.White, 6 * d, Offset(sx, sy - 29 * d))
                }
            }
            // Uses the same projection as the tap test, relative to the view center, so the box
            // follows the selected pin as the map is zoomed or moved.
            if (kijelolt in kord1.indices && meret != IntSize.Zero) {
                val w = 256.0 * d * 2.0.pow(zoom)
                val sx = ((mx(kord2[kijelolt]) - kx) * w + meret.width / 2.0).toInt()
                val sy = ((my(kord1[kijelolt]) - ky) * w + meret.height / 2.0).toInt()
                // The box is placed 6 dp below the pin tip and shifted 20 dp left, and its width
                // is capped at 300 dp.
                Box(modifier = Modifier.offset { IntOffset(sx - (20 * d).toInt(), sy + (6 * d).toInt()) }.widthIn(max = 300.dp).clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFFFFFE1)).border(1.dp, Color.Black, RoundedCornerShape(3.dp)).padding(6.dp)) {
                    Text(tooltip[kijelolt], color = Color.Black, fontSize = 13.sp)
                }
            }
        }
    }
}
