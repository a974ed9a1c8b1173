/*
 * Shows floors as pages of a horizontal pager and lets the user zoom and pan the current floor's
 * map, with the scale and offset held in a shared terkepnagyitas object. The composable keeps the
 * pager on the floor passed in and reports each settled page back through the callback. A
 * pointer-input loop on the outer Box sees events in the Initial pass, before the pager does. It
 * takes two-finger gestures, and one-finger drags when the map is zoomed and that is allowed, and
 * turns them into scale and offset. Paging is switched off whenever the scale is above 1.
 */
package hu.ixsavan.ixsavan

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

@Composable fun lapozoterkep(all: terkepnagyitas, emelet: Int, emeletek: List<Int>, szel: Dp, mag: Dp, valt: (Int) -> Unit, egyujjmozgat: Boolean = true, tartalom: @Composable BoxScope.(Int) -> Unit){
    val suruseg = LocalDensity.current.density
    // Map size in pixels: 300dp wide at density 2 gives 600px. It is a key of pointerInput, so the
    // gesture loop restarts when the size changes.
    val meret = Size(szel.value * suruseg, mag.value * suruseg)
    // Updated-state holders let the long-lived effects, the pageCount lambda and the gesture loop
    // read the latest arguments without restarting.
    val aktvalt by rememberUpdatedState(valt)
    val aktemeletek by rememberUpdatedState(emeletek)
    val aktemelet by rememberUpdatedState(emelet)
    val aktegyujj by rememberUpdatedState(egyujjmozgat)
    // Starts on the floor's index, or on page 0 when the floor is not in the list.
    val allapot = rememberPagerState(initialPage = emeletek.indexOf(emelet).coerceAtLeast(0), pageCount = { aktemeletek.size})

    // A kívülről kapott emelethez igazítja a lapozót
    LaunchedEffect(emelet, emeletek.size){ val i = emeletek.indexOf(emelet) ; if (i >= 0 && i != allapot.currentPage && !allapot.isScrollInProgress) allapot.scrollToPage(i)}
    // Ha a lapozó megállt egy emeleten, jelzi a hívónak; a már aktuális emeletet nem adja tovább
    LaunchedEffect(allapot) { snapshotFlow { allapot.settledPage }.collect { p -> val e = aktemeletek.getOrNull(p); if (e != null && e != aktemelet) aktvalt(e)}}

    // The handler is attached outside the pager so it can consume moves before the pager sees
    // them. It is restarted when the state object or the pixel size changes.
    Box(Modifier.fillMaxSize().clipToBounds().pointerInput(all, meret) { terkepgesztusok(all, meret) {aktegyujj }}){
        val lendulet = PagerDefaults.flingBehavior(state = allapot, snapAnimationSpec = tween(durationMillis = 120))
        HorizontalPager(
            state = allapot, modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1, pageSpacing = 0.dp,
            verticalAlignment = Alignment.Top, flingBehavior = lendulet,
            // Nagyított állapotban nem lapoz, ilyenkor a gesztus a képet mozgatja
            userScrollEnabled = all.nagyitas <= 1f
        ){ lap -> val e = aktemeletek.getOrNull(lap) ?: return@HorizontalPager

            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(szel, mag).graphicsLayer {
                        // A top-left origin keeps the offset in the same coordinates that the
                        // gesture clamp uses.
                        transformOrigin = TransformOrigin(0f, 0f)
                        // Only the page showing the current floor gets the transform. The
                        // neighbouring page kept by beyondViewportPageCount stays unscaled.
                        if(e == aktemelet){ scaleX = all.nagyitas ; scaleY = all.nagyitas; translationX = all.eltolas.x; translationY = all.eltolas.y }
                    }
            ){ tartalom(e) }
    }}}}
private suspend fun PointerInputScope.terkepgesztusok(all: terkepnagyitas, terkep: Size, egyujjmozgat: () -> Boolean){
    // requireUnconsumed = false lets a gesture start even if a child already consumed the down
    // event.
    awaitEachGesture { awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Once two fingers have been seen, ketujjas stays true until every finger is up, even if
        // one finger lifts.
        all.ketujjasgesztus = false; var osszes = Offset.Zero; var mozog = false; var ketujjas = false
        // Az Initial körben elkapjuk az érintéseket, mielőtt a pager "belekarmolna"
        do { val e = awaitPointerEvent(pass = PointerEventPass.Initial); val n = e.changes.count{ it.pressed } ; if(n >= 2){ ketujjas = true; all.ketujjasgesztus = true }
            // Frames where a finger lands or lifts are skipped, because the centroid and pan would
            // jump in them.
            val ujjvaltas = e.changes.any { it.changedToDownIgnoreConsumed() || it.changedToUpIgnoreConsumed() }
            val zoom = if(ujjvaltas) 1f else e.calculateZoom(); val pan = if(ujjvaltas) Offset.Zero else e.calculatePan()
            // Két ujjal mindig, egy ujjal csak nagyított állapotban (ha engedélyezett) kezeljük mi a gesztust
            val enyem = ketujjas || (all.nagyitas > 1f && egyujjmozgat())
            // One-finger movement must exceed touch slop before it counts. A two-finger pinch
            // counts as soon as the zoom factor differs from 1.
            if (enyem) { osszes += pan; if (!mozog && (osszes.getDistance() > viewConfiguration.touchSlop || (ketujjas && zoom != 1f))) mozog = true
                if (mozog) { val kozep = e.calculateCentroid(useCurrent = false )
                    if (kozep.isSpecified) { val uj = (all.nagyitas * zoom).coerceIn(1f, 4f)
                        // This keeps the point under the centroid fixed. With scale 2, zoom 1.5
                        // (new scale 3, k = 1.5), offset (-100, 0) and centroid (200, 100): x =
                        // -150 + 200 * (-0.5) = -250 and y = -50, before pan is added.
                        val k = uj / all.nagyitas; val e = all.eltolas * k + kozep * (1f - k) + pan
                        // If the view is 1000px wide and the map at scale 3 is 3000px, minx is
                        // -2000. When the scaled map is smaller than the view, min is 0 and the
                        // map stays pinned at the top-left.
                        val minx = min(0f, (size.width - terkep.width * uj)) ; val miny = min(0f, (size.height - terkep.height * uj))
                        all.eltolas = Offset(e.x.coerceIn(minx, 0f), e.y.coerceIn(miny, 0f))
                        all.nagyitas = uj
                    }
                    // Elfogyasztjuk a mozgást, különben a pager is megkapná
                        e.changes.forEach { if (it.positionChanged()) it.consume() } } } } while (e.changes.any { it.pressed })}}

/**
 * State holder shared by the caller, the gesture loop and the drawing code.
 */
class terkepnagyitas
{
    var nagyitas by mutableStateOf(1f) // A nagyítás szorzója
    var eltolas by mutableStateOf(Offset.Zero) // Az elmozdított X és Y pozíció
    // This is a plain field, not snapshot state. It is set when two or more pointers are pressed
    // in the current gesture and cleared when the next gesture starts.
    var ketujjasgesztus = false

    // Returns to scale 1 at the top-left corner. Because paging is enabled only at scale 1 or
    // below, this also lets the pager swipe again.
    fun emeletvaltas(regi: Int, uj: Int)
    {
        // Visszaállítja a terképet eredeti méretére
        nagyitas = 1f
        // Visszaviszi a terképet a bal felső sarokba
        eltolas = Offset.Zero
    }

}
