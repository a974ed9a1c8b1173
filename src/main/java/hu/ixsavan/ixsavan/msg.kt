/*
 * Shows a blocking message box over an Activity as a full-screen translucent dialog whose Compose
 * content dims the screen and draws a fixed-width card holding a picture, the text, an optional
 * extra area and up to two buttons. The constructor chooses the button labels from the type.
 * ShowDialog then, on the UI thread, either attaches to an identical dialog that is already open
 * or builds and shows a new one and records it in the shared nyitott list. A button press calls
 * valasz, which closes the message once and passes the answer to its own callback and to every
 * attached one.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.R
import java.util.Collections

/**
 * valaszfv receives 1 from the igen button and 0 from the nem button, from bezarmind, or at once
 * when the message is a duplicate that cannot be attached; szelesseg is the card width in dp and
 * betumeret the text size in sp.
 */
class msg(private val ablak: Activity,
    private val uzenet:CharSequence,
    val tipus: msgtipus,
    private val szelesseg: Int = 410,
    private val betumeret:Int=22,
    private val szurkekeret:Boolean=false,
    private // false (alapértelmezett) = Ok-Mégsem / Igen-Mégsem / IgenNem, true = Mégsem-Ok / Nem-Igen / NemIgen
    val gombcsere:Boolean=false,
    private /** A szőveg alatt gombok fölött elhelyezések extra Composable – a gombok MEGTARTÁSÁVAL. */
    val extra: (@Composable () -> Unit)? = null,
    /** Az extra magasságának becslése dp-ben; az ablak magasításához kell. */
    private val extramagassag: Int = 0,
    private val valaszfv: (Int) -> Unit) {

    /**
     * Set only when ShowDialog builds a new dialog, so it stays null for a message that attached
     * to another one.
     */
    private var dialog: ComponentDialog? = null
    /**
     * Once true, valasz returns at once, and the message no longer matches as a duplicate or
     * counts in vannyitott.
     */
    private var lezarva: Boolean = false
    /**
     * Observable state, so changing a label after showing recomposes the buttons; an empty label
     * hides its button.
     */
    var igenszoveg by mutableStateOf("")
    var nemszoveg by mutableStateOf("")
    /**
     * Callbacks of later identical messages; valasz calls them after valaszfv, then clears the
     * list.
     */
    private val kapcsolt: ArrayList<(Int) -> Unit> = ArrayList()

    /**
     * Ok sets only igenszoveg, which gives one centred button; types in the else branch keep both
     * labels empty and show no buttons.
     */
    init {
        when (tipus) {
            msgtipus.Ok -> igenszoveg = App.szava("Ok")
            msgtipus.OkMegsem -> { igenszoveg = App.szava("Ok"); nemszoveg = App.szava("Mégsem") }
            msgtipus.IgenNem -> { igenszoveg = App.szava("Igen"); nemszoveg = App.szava("Mégsem") }
            msgtipus.IgenNemm -> { igenszoveg = App.szava("Igen"); nemszoveg = App.szava("Nem")}
            msgtipus.UjraTovabb -> { igenszoveg = App.szava("Újra"); nemszoveg = App.szava("Tovább") }
            msgtipus.UjraMegsem -> { igenszoveg = App.szava("Újra"); nemszoveg = App.szava("Mégsem") }
            else -> {}
        }
    }

    /** Megjeleníti az üzenetet; azonos, még nyitott Ok/Újra üzenetnél csak ahhoz kapcsolódik. */
    fun ShowDialog() {
        ablak.runOnUiThread {
            if(ablak.isFinishing) {
                globals.hiba("uzenet (nincs ablak): $uzenet")
                return@runOnUiThread
            }
            //Meglévő, még nem lezárt azonos msg-gel → csak kapcsolódjon hozzá
            val szoveg=uzenet.toString()
            // A duplicate is the same Activity instance, the same type, not yet closed, with equal
            // text; toString ignores any styling in an AnnotatedString.
            val meglevo= synchronized(nyitott) { nyitott.firstOrNull { it.ablak===ablak && it.tipus==tipus && !it.lezarva && it.uzenet.toString()==szoveg } }
            if(meglevo!=null) {
                // These types queue the callback so it gets the open dialog's answer; other types
                // answer 0 at once, and this message never joins nyitott.
                if(tipus==msgtipus.Ok || tipus==msgtipus.UjraTovabb || tipus==msgtipus.UjraMegsem) meglevo.kapcsolt.add(valaszfv)
                else vedett{ valaszfv(0) }
                return@runOnUiThread
            }
            // Sizing the view with -1,-1 (MATCH_PARENT) lets the Compose background cover and dim
            // the whole screen.
            val ujd = ComponentDialog(ablak, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            // The back key cannot dismiss it, so only valasz closes the dialog.
            ujd.setCancelable(false)
            val view = ComposeView(ablak)
            view.setContent { felulet() }
            ujd.setContentView(view, ViewGroup.LayoutParams(-1, -1))
            dialog = ujd
            // Registered before showing, so a ShowDialog call that runs later finds it as a
            // duplicate.
            nyitott.add(this)
            teljeskepernyosmutat(ujd)
        }

    }

    /** Lezárja a msg-t, meghívja a valaszfv-t és a kapcsolt callback-eket a válaszkóddal. Egyszer fut le. */
    fun valasz(valasz: Int) {
        // This guard and the flag set after it make a second button press, or a bezarmind call, do
        // nothing.
        if (lezarva) return
        lezarva = true
        nyitott.remove(this)
        FruitForm.tevekenyseg()
        try {
            // A failed dismiss is only logged, so the callbacks still run.
            dialog?.dismiss()
        } catch(ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        valaszfv(valasz)
        for (k in kapcsolt) {
            try {
                // Each attached callback is wrapped on its own, so one that throws does not stop
                // the rest.
                k(valasz)
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        }
        kapcsolt.clear()
    }

    @Composable
    private fun felulet() {
        val suruseg = LocalDensity.current
        // Szőveg magasságának mérése
        var szovegmag by remember { mutableStateOf(0.dp) }
        // A plain CharSequence goes through toString, so any spans it had are dropped.
        val szoveg = if (uzenet is AnnotatedString) uzenet else AnnotatedString(uzenet.toString())
        //Háttér
        Box(modifier = Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(),contentAlignment = Alignment.Center){
            //Ablak
            val extrasor = if(extra != null) (extramagassag + 40).dp else 0.dp
            // The text box is at least 92dp tall; for example text measuring 120dp with an extra
            // of extramagassag 60 gives 120+151 plus 60+40, which is 371dp, while short text
            // without an extra gives 200dp.
            val magassag= (if (szovegmag>92.dp) szovegmag + 151.dp else 200.dp) + extrasor
            val keret = if(szurkekeret)
                // Both branches draw a 10dp frame around the inner area; the plain one paints it
                // black around a white interior with rounded corners.
                Modifier.size(szelesseg.dp, magassag).FruitHatter(3).padding(10.dp).FruitHatter(2)
            else
                Modifier.size(szelesseg.dp, magassag).background(Color.Black).padding(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White)
            Box(modifier= keret,contentAlignment = Alignment.TopStart){
                Image(painter = painterResource(R.drawable.kocsogalmanagy), contentDescription = null, modifier = Modifier.padding(start = 25.dp, top = 30.dp).size(40.dp, 48.dp), contentScale = ContentScale.FillBounds)

                //a Szoveg - középre igazítva
                Box(
                    modifier = Modifier.padding(start = 97.dp, top = 16.dp,end=20.dp).fillMaxWidth()
                        .height(if (szovegmag > 92.dp) szovegmag else 92.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // onTextLayout stores the measured height, which recomposes the card with its
                    // new size; the first pass uses 0dp and so 200dp.
                    Text(
                        text = szoveg, modifier = Modifier.widthIn(max = 278.dp).wrapContentHeight(unbounded = true),
                        color = Color(0xff424242),
                        fontSize = betumeret.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        onTextLayout = { szovegmag = with(suruseg) { it.size.height.toDp() } }
                    )
                }
                //Extra rész
                if (extra != null)
                    // The top padding starts the extra area just below the text box, at 16dp plus
                    // the larger of szovegmag and 92dp.
                    Box(modifier = Modifier.padding(top = 16.dp + (if (szovegmag > 92.dp) szovegmag else 92.dp)).fillMaxWidth().height(extrasor).padding(10.dp), contentAlignment = Alignment.Center) {
                        extra.invoke()
                    }
                //a Gombok
                Row(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start=35.dp,end=35.dp,bottom=10.dp), horizontalArrangement = if (nemszoveg == "") Arrangement.Center else Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // gombcsere swaps only the order on screen; igen always answers 1 and nem
                    // always answers 0.
                    if (gombcsere) {
                        if (nemszoveg != "") FeketeGomb(nemszoveg,kisgomb = true, width = 133) { valasz(0) }
                        if (igenszoveg != "") FeketeGomb(igenszoveg,kisgomb = true, width = 133) { valasz(1) }
                    } else {
                        if (igenszoveg != "") FeketeGomb(igenszoveg,kisgomb = true, width = 133) { valasz(1) }
                        if (nemszoveg != "") FeketeGomb(nemszoveg,kisgomb = true,width=133) { valasz(0)}
                    }
                }
            }
        }
    }


    companion object {
        /**
         * Shared by every instance and every Activity; reads that scan the list are done inside
         * synchronized(nyitott).
         */
        private val nyitott: MutableList<msg> = Collections.synchronizedList(mutableListOf())

        fun vannyitott(ablak: Activity): Boolean = synchronized(nyitott) { nyitott.any { it.ablak === ablak && !it.lezarva } }

        /** Lezárja az adott ablakhoz tartozó összes megjelenített msg-t (0-s válasszal). */
        fun bezarmind(ablak: Activity) {
            // A snapshot is taken under the lock because valasz removes entries from the list;
            // each close is posted to the UI thread, and a message that is already closed returns
            // at once.
            for (m in synchronized(nyitott) { nyitott.filter { it.ablak === ablak } })
                ablak.runOnUiThread { m.valasz(0) }
        }
    }
}
