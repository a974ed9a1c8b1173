/*
 * Overlay building blocks. felugro centres a fixed-size window over a dimmed full-screen layer and
 * frames szinvalaszt here, as well as inputbox and hazhoznetpincer. felugro.uzenet formats a
 * titled message and hands it to App.uzenet. popupanim, keremvarjon and fruitlogo are small
 * standalone pieces. szinvalaszt keeps the picked colour in local state until Ok passes it out.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Felugró ablak a képernyő közepén, elsötétített háttér fölött; a tartalom a teljesszel x teljesmag dp-s keretbe kerül. */
@Composable
fun felugro(teljesszel: Int, teljesmag: Int, tartalom: @Composable BoxScope.() -> Unit) {
    // 0x7f000000 is black at about half opacity across the whole screen behind the window. The
    // window size comes straight from the dp arguments, so the content must fit inside it;
    // inputbox, for example, uses 420 x 230.
    Box(Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
        Box(Modifier.size(teljesszel.dp, teljesmag.dp).FruitHatter(3).nemvillanokatt(), contentAlignment = Alignment.TopStart) { tartalom() }
    }
}

object felugro {
    /** Alkalmazás-üzenet: egy Ok gomb. */
    val uzenetapp = msgtipus.Ok

    /** Üzenet címmel (félkövér) és szöveggel; a választott gomb kódja (Ok/Igen = 1, Mégsem/Nem = 0) a valasz-ba jut. */
    fun uzenet(ablak: Activity?, cim: String, szoveg: String, tipus: msgtipus, valasz: (Int) -> Unit = {}) {
        // Title and text are each translated via App.szava first, so the bold span covers exactly
        // the translated title, with a newline separating it from the body.
        val s = buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(App.szava(cim)) }
            append("\n")
            append(App.szava(szoveg))
        }
        App.uzenet(ablak, s, tipus, valasz)
    }
}

/** Megjelenéskor/eltűnéskor animált (áttűnés + nagyítás) tartalom. */
@Composable
fun popupanim(lathato: Boolean, tartalom: @Composable () -> Unit) {
    // On enter the content fades in while growing from 80% scale, and exit reverses this.
    // AnimatedVisibility keeps tartalom composed until the exit animation finishes.
    AnimatedVisibility(lathato, enter = fadeIn() + scaleIn(initialScale = 0.8f), exit = fadeOut() + scaleOut(targetScale = 0.8f)) { tartalom() }
}

/** Munka közben a képernyőt letakarja, és a kattintásokat elnyeli. */
@Composable
fun keremvarjon(fut: Boolean) {
    // Nothing is composed while fut is false.
    if (fut) Box(Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(), contentAlignment = Alignment.Center) {
        Text(App.szava("Kérem várjon..."), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

/** A program logója a felső sávban: online állapotban zöld, különben piros; kattintásra katt. */
@Composable
fun fruitlogo(online: Boolean, katt: () -> Unit) {
    Image(kepfesto(if (online) R.drawable.logo_server_ok else R.drawable.logo_server_fail), null,
        Modifier.size(66.dp).padding(8.dp).nemvillanokatt { egykatt(katt) })
}

/** Színválasztó: színpaletta, előnézet; Ok = elfogad(szín), Mégsem = semmi. */
@Composable
fun szinvalaszt(szin: Color, elfogad: (Color) -> Unit, semmi: () -> Unit) {
    // Remembered from the first szin only, so a later change of szin does not reset the selection
    // while the dialog stays composed.
    var akt by remember { mutableStateOf(szin) }
    // This builds 30 swatches: 12 hues in 30° steps (0 to 330) at saturation 0.8 and value 0.9,
    // the same 12 hues muted to 0.5 and 0.6, and 6 greys with value 0, 0.2 and so on up to 1.0.
    // chunked(6) then lays them out as five rows: two bright, two muted and one grey.
    val paletta = List(12) { Color.hsv(it * 30f, 0.8f, 0.9f) } + List(12) { Color.hsv(it * 30f, 0.5f, 0.6f) } +
        List(6) { Color.hsv(0f, 0f, it / 5f) }
    felugro(440, 420) {
        Column(Modifier.fillMaxSize().padding(15.dp), Arrangement.spacedBy(6.dp)) {
            paletta.chunked(6).forEach { sor ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                    // Selection works by colour equality, so if szin is not one of the swatches,
                    // none gets the 3 dp border until one is tapped.
                    sor.forEach { c ->
                        Box(Modifier.weight(1f).height(40.dp).background(c, RoundedCornerShape(5.dp))
                            .border(if (c == akt) 3.dp else 1.dp, Color.Black, RoundedCornerShape(5.dp)).nemvillanokatt { akt = c })
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(40.dp).background(akt, RoundedCornerShape(5.dp)).border(1.dp, Color.Black, RoundedCornerShape(5.dp)))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                // Ok passes akt, which is still the incoming szin if nothing was tapped; Mégsem
                // reports no colour.
                kisgomb(App.szava("Ok"), 130) { elfogad(akt) }
                kisgomb(App.szava("Mégsem"), 130) { semmi() }
            }
        }
    }
}
