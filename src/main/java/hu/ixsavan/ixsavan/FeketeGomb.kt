/*
 * Shared Compose building blocks for the app's screens: guarded click wrappers, frame backgrounds,
 * a cached image painter, the standard button, a list row and a full-screen overlay dialog. A
 * click goes through egykatt, which asks kattintasvedo first and then runs the work inside vedett,
 * so a throwing handler is logged through globals.hiba instead of ending the program. FeketeGomb
 * keeps its pressed state in composition and passes it, with the latest onClick, to either a tap
 * handler or a repeat handler, chosen by ismetel. teljeskepernyosablak hosts its content in a
 * separate dialog window whose composition is parented to the caller's, so content and close
 * callback stay current without rebuilding the dialog.
 */
package hu.ixsavan.ixsavan

import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/** Védett futtatás: a kattintás kivétele naplózódik, nem állítja meg a programot. */
fun vedett(munka: () -> Unit) {
    // Only Exception subclasses are caught; an Error still propagates. The logged text is the
    // message followed by the stack trace, and the message may be the string "null" when the
    // exception has none.
    try { munka() } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
}

/** Dupla kattintás elleni védelem: 400 ms-en belüli második kattintás elvész (kattintasvedo). */
fun egykatt(munka: () -> Unit) {
    // When kattintasvedo refuses, the work is dropped silently rather than queued.
    if (kattintasvedo.mehet()) vedett(munka)
}

/** Kattintás villanás (ripple) nélkül; üres katt-tal csak elnyeli az alatta lévők elől a kattintást. */
fun Modifier.nemvillanokatt(katt: () -> Unit = UresKattintas): Modifier = clickable(null, null) { katt() }

/** A program ablak-hátterei: 3 = ablakkeret, 2 = belső panel. */
fun Modifier.FruitHatter(tipus: Int): Modifier {
    // Any tipus other than 3 gets the inner-panel look, so 2 and every unknown value render the
    // same way.
    val alak = RoundedCornerShape(5.dp)
    return if (tipus == 3) clip(alak).background(fruitszin.FeketeGombSzurke1).border(1.dp, Color.Black, alak)
    else clip(alak).background(fruitszin.halvanyszurke).border(1.dp, fruitszin.panelszurke, alak)
}

/** Kép erőforrásból; a raszteres képek a kepcache-ből jönnek. */
@Composable
fun kepfesto(id: Int): Painter {
    // A null from kepcache means the resource is not a cached raster, and painterResource loads it
    // directly (it also handles vector drawables).
    val bmp = kepcache.bitmap(id) ?: return painterResource(id)
    // Keyed on the bitmap instance, so one BitmapPainter is reused across recompositions and a new
    // one is built only when the cache returns a different bitmap.
    return remember(bmp) { BitmapPainter(bmp) }
}

/**
 * A program gombja. width 0 = teljes szélesség, height 0 = 50; selected = kék (aktív), kiemelt = zöld,
 * piros/kek/kisgomb(szürke) színek; ismetel = nyomva tartva ismétel; szamgomb/vissza = számbillentyű
 * (nincs dupla kattintás elleni védelem), vissza = törlő nyíl; fontsize 0 = alapméret (18).
 */
@Composable
fun FeketeGomb(
    szoveg: String, enabled: Boolean = true, width: Int = 0, height: Int = 50, selected: Boolean = false,
    fontsize: Int = 18, ismetel: Boolean = false, kiemelt: Boolean = false, szamgomb: Boolean = false,
    vissza: Boolean = false, kisgomb: Boolean = false, piros: Boolean = false, kek: Boolean = false,
    onClick: () -> Unit
) {
    // Written by the press handlers built below and read here to pick the pressed colour shade.
    val tartvanyomva = remember { mutableStateOf(false) }
    // The pointerInput block restarts only when enabled, ismetel or duplavedelem change, so it
    // reads onClick through this holder to always call the newest lambda.
    val aktkatt = rememberUpdatedState(onClick)
    // Only the repeat handler gets this scope, which is tied to the button's time in composition.
    val hatokor = rememberCoroutineScope()
    // A disabled button never shows the pressed shade, even when a press is still tracked.
    val nyomva = tartvanyomva.value && enabled
    // The first matching flag wins: disabled, then selected, kiemelt, piros, kek, kisgomb. For
    // example, selected = true and piros = true together give the Aktiv colours.
    val hatter = when {
        !enabled -> fruitszin.FeketeGombDisabled
        selected -> if (nyomva) fruitszin.FeketeGombAktiv2 else fruitszin.FeketeGombAktiv1
        kiemelt -> if (nyomva) fruitszin.FeketeGombZold2 else fruitszin.FeketeGombZold1
        piros -> if (nyomva) fruitszin.FeketeGombPiros2 else fruitszin.FeketeGombPiros1
        kek -> if (nyomva) fruitszin.FeketeGombKek2 else fruitszin.FeketeGombKek1
        kisgomb -> if (nyomva) fruitszin.FeketeGombSzurke2 else fruitszin.FeketeGombSzurke1
        else -> if (nyomva) fruitszin.FeketeGombBrush2 else fruitszin.FeketeGombBrush1
    }
    // Black text appears only on an unselected, unpressed small button; pressing a kisgomb
    // switches its text to white together with the darker shade.
    val betu = if (!enabled) fruitszin.FeketeGombSzurkeBetu else if (kisgomb && !selected && !nyomva) Color.Black else Color.White
    val alak = RoundedCornerShape(5.dp)
    // Number keys and the delete key skip the double-click guard, so fast repeated typing is not
    // lost.
    val duplavedelem = !szamgomb && !vissza
    // A width of 0 fills the parent. A height of 0 falls back to 50, the same value as the
    // default.
    Box(
        (if (width == 0) Modifier.fillMaxWidth() else Modifier.width(width.dp)).height((if (height == 0) 50 else height).dp)
            .clip(alak).background(hatter).border(1.dp, Color.Black, alak)
            .pointerInput(enabled, ismetel, duplavedelem) {
                // The repeat handler and the tap handler are built fresh on each restart. Only the
                // tap handler receives duplavedelem.
                if (ismetel) {
                    val nyomas = FeketeGombNyomasHosszu(enabled, hatokor, tartvanyomva, aktkatt)
                    detectTapGestures(onPress = { nyomas(this, it) })
                } else {
                    val nyomas = FeketeGombNyomasTap(enabled, duplavedelem, tartvanyomva, aktkatt)
                    detectTapGestures(onPress = { nyomas(this, it) })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The delete key is drawn as a left-pointing pentagon. On the 36×24 canvas its corners are
        // (0,12), (12.6,0), (36,0), (36,24) and (12.6,24).
        if (vissza) Canvas(Modifier.size(36.dp, 24.dp)) {
            val p = Path()
            p.moveTo(0f, size.height / 2); p.lineTo(size.width * 0.35f, 0f); p.lineTo(size.width, 0f)
            p.lineTo(size.width, size.height); p.lineTo(size.width * 0.35f, size.height); p.close()
            // Filled with the text colour, so it greys out and whitens exactly like the label.
            drawPath(p, betu)
        }
        // An empty label draws no Text, so a vissza button can show only the arrow.
        if (szoveg != "")
            // A fontsize of 0 or below means 18. A long label wraps to two lines and is then
            // ellipsized.
            Text(szoveg, Modifier.padding(horizontal = 4.dp), color = betu, fontSize = (if (fontsize > 0) fontsize else 18).sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Kis, szürke gomb (párbeszédablakok Ok/Mégsem, +/- gombjai). */
@Composable
fun kisgomb(szoveg: String, width: Int, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    FeketeGomb(szoveg, enabled, width, 40, selected, 16, kisgomb = true, onClick = onClick)

/** Lista sora: sorhatter kép (kijelölve sorhatter_aktiv), behuz dp behúzással. */
@Composable
fun FruitGrid5sor(szoveg: String, kijelolt: Boolean, betumeret: Int = 18, behuz: Int = 0, felkover: Boolean = false, onklikkaction: () -> Unit) {
    // The whole 45 dp row is the click target, with no ripple.
    Box(Modifier.fillMaxWidth().height(45.dp).nemvillanokatt(VedettKattintas(onklikkaction)), contentAlignment = Alignment.CenterStart) {
        // The background image is stretched to the row's full size, and kijelolt switches it to
        // the active variant.
        Image(kepfesto(if (kijelolt) R.drawable.sorhatter_aktiv else R.drawable.sorhatter), null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
        // The indent adds to the fixed 10 dp start padding; for example, behuz = 20 puts the text
        // 30 dp from the left. The text stays on one line with an ellipsis.
        Text(szoveg, Modifier.padding(start = (10 + behuz).dp, end = 5.dp), color = Color.Black, fontSize = betumeret.sp,
            fontWeight = if (felkover) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Teljes képernyős, áttetsző ablak (a hívó képernyője fölött); a háttérre kattintás bezar-t hívja. */
@Composable
fun teljeskepernyosablak(bezar: () -> Unit, tartalom: @Composable () -> Unit) {
    // The Android context used to build the dialog and its ComposeView.
    val ctx = LocalContext.current
    // The effect below runs once, so tartalom and bezar are read through updated-state holders; a
    // recomposition with new lambdas reaches the open dialog without recreating it.
    val akttartalom = rememberUpdatedState(tartalom)
    val aktbezar = rememberUpdatedState(bezar)
    // Parenting the dialog's ComposeView to this composition passes CompositionLocals and
    // recomposition into the separate window.
    val szulo = rememberCompositionContext()
    // Keyed on Unit: the dialog is created when this call enters composition and torn down only
    // when it leaves.
    DisposableEffect(Unit) {
        // The dialog lives in a holder that is handed to the onDispose builder at the end of the
        // effect.
        val d = Ref.ObjectRef<ComponentDialog>()
        d.element = ComponentDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // Not cancelable, so the back key and outside touches do not dismiss it; closing goes
        // through bezar.
        d.element.setCancelable(false)
        val view = ComposeView(ctx)
        view.setParentCompositionContext(szulo)
        view.setContent {
            // 0x7f000000 is black at roughly 50 % alpha, which dims the caller's screen behind the
            // centred content.
            Box(Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(TeljeskepernyosablakBezarKattintas(aktbezar)), contentAlignment = Alignment.Center) {
                FeketeGombTeljeskepernyosablakTartalom(akttartalom)
            }
        }
        // -1 in both dimensions is MATCH_PARENT, so the ComposeView fills the full-screen dialog.
        d.element.setContentView(view, ViewGroup.LayoutParams(-1, -1))
        teljeskepernyosmutat(d.element)
        FeketeGombTeljeskepernyosablakOnDispose(d)
    }
}
