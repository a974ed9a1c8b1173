/*
 * Lays out and paints a list of kdstermektype products, grouped into rounds, on a Compose Canvas
 * without image resources. Renderr measures every round header and product row once with a
 * TextMeasurer and returns a rajz holding pixel y ranges and ready text layouts. rajzol only
 * replays that rajz into a DrawScope: gradient backgrounds, status circles, texts and separator
 * lines. tartalom remembers the layout, sizes a Box to its height and draws it shifted by the
 * scroller offset. Renderr also writes each product's row bounds back into the product and refills
 * korsorok with the round header bounds.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Canvas alapú rajzoló (res-képek nélkül) ---------------------
object kdscanvas {
    // Fix szélességek (dp)
    private val darabwi = 35.0f
    private val pipawi = 40.0f
    private val sima = TextStyle(Color.Black, fontSize = 15.sp, lineHeight = 18.sp)
    private val dolt = TextStyle(Color.Black, fontSize = 15.sp, fontStyle = FontStyle.Italic, lineHeight = 18.sp)
    private val felkover = TextStyle(Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
    private val felkiallito = TextStyle(Color.White, fontSize = 15.sp, lineHeight = 18.sp)
    private val KDSHatterBrushSzinek = listOf(Color(209, 204, 212), Color.White, Color(209, 204, 212))
    private val KDSSorHatterBrushSzinek = listOf(Color(10, 87, 171), Color.White, Color(10, 87, 171))
    /**
     * The inner 84.61% of the radius is flat grey and only the outer rim lightens; this is drawn
     * as a 12dp ring behind the 10dp status dot.
     */
    fun KDSHatterBrushKor(kozep: Offset, sugar: Float): Brush = Brush.radialGradient(
        0f to Color(158, 155, 160),
        0.8461f to Color(158, 155, 160),
        0.923f to Color(182, 178, 183),
        1f to Color(209, 204, 212),
        center = kozep,
        radius = sugar
    )
    fun KDSHatterBrushKorZold(kozep: Offset, sugar: Float): Brush = Brush.radialGradient(
        0f to Color(134, 207, 35),
        0.9f to Color(102, 180, 53),
        1f to Color(102, 180, 53),
        center = kozep,
        radius = sugar
    )
    val kdssargajel = Color(255, 231, 40)
    val fullpiros = Color(255, 0, 0)
    // Szín alapján
    fun fejlececset(szin: Int): Brush {
        return when (szin) {
            1 -> {
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(220, 220, 12),
                        Color(255, 255, 91),
                        Color(220, 220, 12)
                    )
                )
            }

            2 -> {
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(0, 200, 12),
                        Color(81, 217, 91),
                        Color(0, 200, 12)
                    )
                )
            }

            else -> {
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(200, 0, 12),
                        Color(217, 81, 91),
                        Color(200, 0, 12)
                    )
                )
            }
        }
    }

    // Egyszerű szöveg-mérés max-szélességgel
    private fun meres(tm: TextMeasurer, szoveg: String, stilus: TextStyle, szel: Float): TextLayoutResult {
        // The width is clamped to at least 1 px, so a column that comes out zero or negative (for
        // example wi minus 75dp on a very narrow view) still yields a valid constraint, and the
        // text wraps to it.
        return tm.measure(
            text = szoveg,
            style = stilus,
            constraints = Constraints(maxWidth = kotlin.math.max(1, szel.toInt()))
        )
    }

    /**
     * Each modifier name gets "(count)" appended when darab is above 1, names that end up empty
     * are dropped, and extramodos comes last; with no modifiers and an empty extramodos the list
     * is empty.
     */
    fun modosszovegek(t: kdstermektype): List<String> {
        val v = ArrayList<String>()
        if (t.modositok_teljes.isEmpty() && t.extramodos == "") return v
        t.modositok_teljes.forEach {
            var aktmodos = it.modosito_nev
            if (it.darab > 1) aktmodos += "(${kds_asztal.dbszoveg(it.darab)})"
            if (aktmodos != "") v.add(aktmodos)
        }
        if (t.extramodos != "") v.add(t.extramodos)
        return v
    }

    // Csak egyszerű adatszerkezet
    class rajz(
        val sorok: List<rajzsor>,
        val magassag: Float,
        val kotojel: TextLayoutResult
    )

    /**
     * kor marks a round header rather than a product; y0..y1 is the row's pixel band, szovegy the
     * top of its first text line; allapot -1 means no status circle; vonal asks for a separator
     * under the row.
     */
    class rajzsor(
        val kor: Boolean,
        val y0: Float,
        val y1: Float,
        val szovegy: Float,
        val darab: TextLayoutResult?,
        val darabx: Float,
        val nev: TextLayoutResult,
        val nevx: Float,
        val modok: List<rajzmod>,
        val allapot: Int,
        val vonal: Boolean
    )

    class rajzmod(
        val y: Float,
        val szoveg: TextLayoutResult
    )
    /**
     * d is pixels per dp. Rows are stacked top to bottom from y = 0, and the final y becomes the
     * total height in the returned rajz.
     */
    fun Renderr(termekek: List<List<kdstermektype>>, korok: Boolean, korsorok: MutableList<korsoroktype>?, wi: Float, tm: TextMeasurer, d: Float): rajz {
        val sorok = ArrayList<rajzsor>()
        /**
         * Cleared first so the header bounds always match this layout only.
         */
        korsorok?.clear()
        var y = 0f
        for (i in termekek.indices) {                                                  // Kör sor
            // Headers appear only for non-empty groups after the first, labelled with index minus
            // one: groups [g0, g1, g2] give "Kör 0" before g1 and "Kör 1" before g2.
            if (korok && termekek[i].isNotEmpty() && i > 0) {
                val k = korsoroktype()
                k.sorkezd = y; k.sorveg = y + 40f * d; k.korszam = i - 1
                korsorok?.add(k)
                val nev = meres(tm, App.szava("Kör " + (i - 1)), felkover, wi)
                // magasság: egyszerű 40dp
                sorok.add(rajzsor(true, y, y + 40f * d, y + (40f * d - nev.size.height) / 2f, null, 0f, nev, (wi - nev.size.width) / 2f, emptyList(), 0, true))
                // The extra pixel makes room for the separator line rajzol draws at y1 + 0.5.
                y += 40f * d + 1
            }
            for (l in termekek[i].indices) {
                val t = termekek[i][l]    // Termék sor
                val sorkezd = y
                // Menu items are indented by 10dp, but only when rounds are shown.
                val menumarg = if (korok && t.menu == 1) 10 * d else 0.0f
                // 75dp plus the indent is kept free for the quantity column on the left and the
                // status circle on the right.
                val nev = meres(tm, t.termeknev, sima, wi - 75f * d - menumarg)
                val nevmag = nev.size.height.toFloat()
                var felmargo: Float; var vegmargo: Float
                // Rows are at least 50dp tall. With d = 2 and a 37 px name, the spare 63 px splits
                // into round(31.5) = 32 above and 31 below, which adds up to exactly 100 px.
                if (nevmag < 50f * d) {
                    // Nem kell többsoros cím -> elosztjuk a felesleget 5:5 arányban
                    felmargo = Math.round(((50f * d) - nevmag) / 2).toFloat(); vegmargo = Math.round((50f * d) - nevmag - felmargo).toFloat()
                } else {
                    // Több sor a terméknév -> nyomunk egy kis margót és passz
                    felmargo = 5f * d; vegmargo = 5f * d
                }
                y += felmargo
                val szovegy = y
                // Menu items show a dash instead of a quantity.
                val s = if (t.menu == 1) "-" else kds_asztal.dbszoveg(t.termekdb) + "x"
                var darab: TextLayoutResult? = meres(tm, s, sima, wi)
                y += nevmag
                // Módosok
                val modok = ArrayList<rajzmod>()
                val modszovegek = modosszovegek(t)
                modszovegek.forEach {
                    // Modifier text is drawn from 50dp, so its width is the full width less 90dp.
                    val ms = meres(tm, it, dolt, wi - 90f * d)
                    modok.add(rajzmod(y, ms))
                    y += ms.size.height
                }
                y += vegmargo
                // The row bounds are stored on the product itself, outside the returned rajz.
                t.sorkezd = sorkezd; t.sorveg = y
                // The last product of a group gets no separator and so no extra pixel.
                val vonal = l < termekek[i].size - 1
                sorok.add(rajzsor(false, sorkezd, y, szovegy, darab, (
                        5f * d + menumarg
                             ), nev, (
                        35f * d + menumarg
                                ), modok, if (korok) t.allapot else -1, vonal))
                if (vonal) {
                    y += 1f
                }
            }
        }
        /**
         * One dash layout is shared by every modifier line.
         */
        return rajz(sorok, y, meres(tm, "-", dolt, wi))
    }
    fun rajzol(scope: DrawScope, r: rajz, d: Float, tm: TextMeasurer) {
        // The width here comes from the draw scope, not from the wi the layout was measured with.
        val wi = scope.size.width
        for (s in r.sorok) {
            if (s.kor) {
                scope.drawRect(Brush.horizontalGradient(KDSSorHatterBrushSzinek), Offset(0f, s.y0), Size(wi, s.y1 - s.y0))
                scope.drawText(s.nev, topLeft = Offset(s.nevx, s.szovegy))
                scope.drawLine(Color.Black, Offset(0f, s.y1 + 0.5f), Offset(wi, s.y1 + 0.5f), 1f)
            }
            else {
                scope.drawRect(Brush.horizontalGradient(KDSHatterBrushSzinek), Offset(0f, s.y0), Size(wi, s.y1 - s.y0))
                val yc = s.y0 + (s.y1 - s.y0) / 2
                // The status circle sits 20dp from the right edge, vertically centred in the row.
                val kozep = Offset(wi - 20 * d, yc)
                // 0 gives red with "!", 1 white, 2 yellow, 3 and 4 green with a tick; any other
                // value draws no circle.
                when (s.allapot) {
                    0 -> {
                        // RED
                        scope.drawCircle(KDSHatterBrushKor(kozep, 12f * d), 12f * d, kozep)
                        scope.drawCircle(fullpiros, 10 * d, kozep)
                        // The exclamation mark is measured again on every draw.
                        val fel = tm.measure("!", felkiallito)
                        scope.drawText(fel, topLeft = Offset(kozep.x - fel.size.width / 2f, yc - fel.size.height / 2f))
                    }

                    1 -> {
                        // WHITE
                        scope.drawCircle(KDSHatterBrushKor(kozep, 12f * d), 12f * d, kozep)
                        scope.drawCircle(Color.White, 10 * d, kozep)
                    }

                    2 -> {
                        // YELLOW
                        scope.drawCircle(KDSHatterBrushKor(kozep, 12f * d), 12f * d, kozep)
                        scope.drawCircle(kdssargajel, 10 * d, kozep)
                    }

                    3, 4 -> {
                        // GREEN
                        scope.drawCircle(KDSHatterBrushKor(kozep, 12f * d), 12f * d, kozep)
                        scope.drawCircle(KDSHatterBrushKorZold(kozep, 10f * d), 10 * d, kozep)
                        pipa(scope, kozep, d)
                    }
                }
                s.darab?.let { scope.drawText(it, topLeft = Offset(s.darabx, s.szovegy)) }
                scope.drawText(s.nev, topLeft = Offset(s.nevx, s.szovegy))
                // The dash goes at 40dp and the modifier text at 50dp, both on the modifier line's
                // own y.
                s.modok.forEach { scope.drawText(r.kotojel, topLeft = Offset(40f * d, it.y)); scope.drawText(it.szoveg, topLeft = Offset(50f * d, it.y)) }
                if (s.vonal) scope.drawLine(Color.Black, Offset(0f, s.y1 + 0.5f), Offset(wi, s.y1 + 0.5f), 1f)
            }
        }
    }
    fun DrawScope.pipa_d(kozep: Offset, d: Float) = pipa(this, kozep, d)
    /**
     * Two white 2dp strokes form a tick: down-right from 6dp left of centre, then up to the upper
     * right.
     */
    fun pipa(scope: DrawScope, kozep: Offset, d: Float) {
        scope.drawLine(Color.White, Offset(kozep.x - 6 * d, kozep.y), Offset(kozep.x - 2 * d, kozep.y + 4 * d), 2 * d)
        scope.drawLine(Color.White, Offset(kozep.x - 2 * d, kozep.y + 4 * d), Offset(kozep.x + 5 * d, kozep.y - 3 * d), 2 * d)
    }
    @Composable
    fun tartalom(a: kds_asztal, wpx: Float, d: Float) {
        val tm = rememberTextMeasurer()
        val v = a.valtozat // valtozat változik -> újrarajzolás
        // The layout is rebuilt only when valtozat, the width or the termekek reference changes.
        // An in-place edit of the list therefore needs a valtozat change; toList hands Renderr a
        // copy of the outer list.
        val r = remember(v, wpx, a.termekek) {
            Renderr(a.termekek.toList(), true, a.korsorok, wpx, tm, d)
        }

        // The scroller gets the current density on every recomposition.
        a.gorgeto.suruseg = d

        // The Box asks for the full content height in dp. The parent may clamp it, and
        // onSizeChanged passes the height actually given, together with the content height, to
        // meretek.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height((r.magassag / d).dp)
            .clipToBounds()
            .onSizeChanged { ujwh ->
                a.gorgeto.meretek(ujwh.height.toFloat(), r.magassag)
            }
            .kdsgorgetes(a.gorgeto) { a.koppintas(it.y, d) }, contentAlignment = Alignment.TopStart) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val eltolas = a.gorgeto.offset
                // The canvas transform is shifted by the scroll offset for rajzol and then shifted
                // back, so anything drawn after it in this scope is unshifted.
                with(drawContext) { transform.translate(left = 0f, top = eltolas)
                                    kdscanvas.rajzol(this@Canvas, r, d, tm)
                                    transform.translate(left = -0f, top = -eltolas)
                }
            }
            // Declared after the Canvas, so the scroll bar is painted on top of the content.
            kdsgorgetosav(a.gorgeto, modifier = Modifier.fillMaxSize())
        }

        // When a new layout arrives but the clamped Box keeps its size, onSizeChanged does not
        // fire. This passes the new content height with the last known visible height.
        LaunchedEffect(r) {
            a.gorgeto.meretek(a.gorgeto.lathatomag, r.magassag)
        }
    }
}
