/*
 * Holds, as Compose snapshot state, everything the customer display shows, and owns the
 * Presentation window that shows it. Callers pass in order lines, payment status and media
 * refreshes through frissit, statusvaltozas, megerosit and mediafrissit. These post to the
 * main-thread Handler fo, so the state changes on the UI thread and the panels recompose from it.
 * csatol builds the window for an activity, and lecsatol or leallit takes it down; one window
 * exists at a time, tied to its owner activity. While no order line is shown and allapot is 0,
 * mediaallapot cycles the vevovideo images and videos, and an interrupted video resumes later at
 * its position.
 */
package hu.ixsavan.ixsavan

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import hu.ixsavan.ixsavan.tableload.Math

/**
 * A vevő kijelző: a második kijelzőn (Presentation) a rendelés sorai és összege, a borravaló választás és megerősítés,
 * a fizetés állapota, rendelés híján a vevovideo mappájának képei és videói. A "vevokijelzo" beállítás 0 = nincs.
 */
object vevokijelzo {
    /**
     * One order line, drawn by rendelespanel as quantity x name, then the extra text when it is
     * not empty, then the price with the base currency sign.
     */
    data class vevosor(val db: Double, val nev: String, val extra: String, val ar: Double)

    /**
     * Main-looper handler: the posting methods below and the display listener run through it, so
     * every state change happens on the UI thread.
     */
    val fo = Handler(Looper.getMainLooper())
    val sorok = mutableStateListOf<vevosor>()
    var osszeg by mutableDoubleStateOf(0.0)
    var vipnev by mutableStateOf("")
    var asztalnev by mutableStateOf("")
    /**
     * Chosen tip percent; -1 means none, the same value alapborra returns when no expected tip is
     * set, and valasztott() needs at least 0.
     */
    var borraszazalek by mutableIntStateOf(-1)
    /**
     * Starts true, so with no order nothing waits; varmegerositesre() reports a wait only while it
     * is false.
     */
    var megerositve by mutableStateOf(true)
    // 0 rendelés / média, 1 fizetés folyamatban, 2 sikeres, 3 sikertelen fizetés
    var allapot by mutableIntStateOf(0)
    var fizetesosszeg by mutableDoubleStateOf(0.0)
    var fizetesborravalo by mutableDoubleStateOf(0.0)
    var hibauzenet by mutableStateOf("")
    var allapotido = 0L
    var teszt = false
    /**
     * Non-null exactly while aktiv() is true; its ownerActivity decides which activity may reuse
     * or detach it.
     */
    var presentation: Presentation? = null
    var globalis: Display? = null
    private var figyelo: FigyeloListener? = null

    // Média: 0 semmi, 1 videó, 2 kép
    var mediamod by mutableIntStateOf(0)
    /**
     * Player of the current video; mpkesz turns true only once it is prepared, so mediaallapot
     * reads currentPosition only from a prepared player.
     */
    var mp: MediaPlayer? = null
    var mpkesz = false
    var aktfajl: vevovideo.vevofajl? = null
    /**
     * A video interrupted by an order, and the millisecond position to resume it at.
     */
    var folytfajl: vevovideo.vevofajl? = null
    var folytpoz = 0
    val elofeluletek = mutableListOf<Surface>()
    /**
     * Video output surface; the prepared callback attaches it and starts playback only when it is
     * non-null.
     */
    var feluletsurface: Surface? = null
    private var aktkep by mutableStateOf<ImageBitmap?>(null)

    val borravalok = listOf(5, 10, 15, 20)

    /**
     * Unset keys, and a null settings object, read as the empty string, which the checks below
     * treat as neither "0" nor "2".
     */
    fun beall(k: String): String = App.beallitasok?.ertek(k) ?: ""
    fun aktiv(): Boolean = presentation != null
    fun kotelezo(): Boolean = beall("vevoborravalo") == "2"
    /**
     * Positive integer from elvartborravalo, else -1: "10" gives 10, while "0", "" or "abc" give
     * -1.
     */
    fun alapborra(): Int = beall("elvartborravalo").toIntOrNull()?.takeIf { it > 0 } ?: -1
    fun valasztott(): Boolean = megerositve && borraszazalek >= 0
    /**
     * Tip for the chosen percent, e.g. osszeg 4000 at 15 gives 600 before Math.Round to
     * App.alappenzkerek; 0 or -1 percent gives 0.
     */
    val aktborravaloosszeg: Double
        get() = if (borraszazalek > 0) Math.Round(osszeg * borraszazalek / 100, App.alappenzkerek) else 0.0
    /**
     * True only while the window is shown, tipping is not switched off with "0", lines are shown
     * and the customer has not confirmed.
     */
    fun varmegerositesre(): Boolean = aktiv() && beall("vevoborravalo") != "0" && sorok.isNotEmpty() && !megerositve
    fun ures(): Boolean = sorok.isEmpty() && allapot == 0

    /**
     * frissit can be called from any thread; frissitkozvetlen runs the same update at once on the
     * caller's thread and keeps the current VIP and table names.
     */
    fun frissit(ujsorok: List<vevosor>, ujosszeg: Double, vip: String, asztal: String) = fo.post(FrissitLambda(ujsorok, ujosszeg, vip, asztal))
    fun frissitkozvetlen(ujsorok: List<vevosor>, ujosszeg: Double) = FrissitLambda(ujsorok, ujosszeg, vipnev, asztalnev).invoke()
    fun statusvaltozas(tipus: Int, adatok: DoubleArray, uzenet: String = "") = fo.post(StatusvaltozasLambda(tipus, adatok, uzenet))
    fun megerosit() = fo.post(MegerositLambda)
    fun mediafrissit() = fo.post(MediafrissitLambda)

    /** A második kijelzőre teszi a felületet az előtérben lévő ablakhoz kötve. */
    fun csatol(form: FruitForm) {
        // Failures are logged through globals.hiba and not rethrown, so the activity keeps running
        // without the customer display.
        try {
            // An empty or "0" vevokijelzo setting leaves the display off.
            if (beall("vevokijelzo").let { it == "" || it == "0" }) return
            val dm = form.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Registered once for the object's life, with its callbacks on fo.
            if (figyelo == null) figyelo = FigyeloListener().also { dm.registerDisplayListener(it, fo) }
            // Already shown for this activity: nothing to rebuild.
            if (presentation?.ownerActivity === form) return
            // With no presentation-category display it returns before dismissing, so an existing
            // window stays up.
            val kijelzo = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull() ?: return
            presentation?.dismiss()
            val hatter = szin(beall("vevohatter"), Color.Black)
            val betu = szin(beall("vevobetu"), Color.White)
            val p = object : Presentation(form, kijelzo) {
                override fun onCreate(savedInstanceState: Bundle?) {
                    super.onCreate(savedInstanceState)
                    // ComposeView needs a lifecycle owner and a saved-state registry owner on its
                    // view tree; the Presentation window has neither, so the activity's are lent,
                    // without which composition fails on attach.
                    window?.decorView?.setViewTreeLifecycleOwner(form)
                    window?.decorView?.setViewTreeSavedStateRegistryOwner(form)
                    setContentView(ComposeView(context).apply {
                        setContent { BoxWithConstraints(Modifier.fillMaxSize().background(hatter)) { with(FeluletContent(hatter, betu)) { Content() } } }
                    })
                }
            }
            p.setOwnerActivity(form)
            p.show()
            presentation = p
            globalis = kijelzo
            vevovideo.engedelykeres(form)
            vevovideo.indit(form)
            mediaallapot()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun lecsatol(form: FruitForm) {
        // Only the owning activity tears the window down, so one that already took it over is
        // unaffected.
        if (presentation?.ownerActivity === form) leallit()
    }

    fun leallit() {
        // Dismiss errors are ignored so the fields below are always cleared; mediamod 0 then lets
        // the next mediaallapot pick afresh.
        try { presentation?.dismiss() } catch (_: Exception) { }
        presentation = null
        globalis = null
        mediastop()
        mediamod = 0
    }

    /**
     * Parses "r,g,b", e.g. "255, 128, 0"; unparsable parts are dropped, and anything but exactly
     * three numbers, such as "10,20", yields alap.
     */
    private fun szin(rgb: String, alap: Color): Color {
        val r = rgb.split(',').mapNotNull { it.trim().toIntOrNull() }
        return if (r.size == 3) Color(r[0], r[1], r[2]) else alap
    }

    fun mediastop() {
        // Release errors are ignored; resetting mpkesz keeps positions from being read off a
        // released player.
        try { mp?.release() } catch (_: Exception) { }
        mp = null
        mpkesz = false
    }

    /** Rendelés híján (és látható kijelzőn) a következő képet vagy videót indítja, különben leállítja a médiát. */
    fun mediaallapot() {
        // Hidden window or something on screen: stop media, keeping a playing video's file and
        // position (0 if unprepared or on error) for resuming.
        if (!aktiv() || !ures()) {
            if (mediamod == 1) mp?.let { folytfajl = aktfajl; folytpoz = try { if (mpkesz) it.currentPosition else 0 } catch (_: Exception) { 0 } }
            mediastop(); mediamod = 0; return
        }
        // Something already shows; the image timer and the completion callback set mediamod to 0
        // before calling again, which advances the cycle.
        if (mediamod != 0) return
        val lista = vevovideo.fajlok().filter { vevovideo.videoe(it.nev) || vevovideo.kepe(it.nev) }.sortedWith(LejatszasisorComparator<Any>())
        // No media: mediamod stays 0, so mediapanel shows App.helyszinnev.
        if (lista.isEmpty()) { aktfajl = null; return }
        // A kept video still in the list wins; otherwise the file after aktfajl, wrapping: with
        // [a,b,c] and aktfajl c, (2+1) mod 3 gives a, and a missing aktfajl gives -1+1 = 0, the
        // first.
        val f = folytfajl?.let { v -> lista.firstOrNull { it.nev == v.nev } }
            ?: lista[(lista.indexOfFirst { it.nev == aktfajl?.nev } + 1) % lista.size]
        aktfajl = f
        if (vevovideo.kepe(f.nev)) {
            aktkep = vevovideo.kepbetolt(f.uri, 1024)
            mediamod = 2
            // This local mp is a delay, not the player: vevokijelzokeptimer seconds, default 10,
            // so 10000 ms.
            val mp = (beall("vevokijelzokeptimer").toLongOrNull() ?: 10L) * 1000L
            // Acts only if this same image is still shown, so a timer outlived by an order or a
            // newer file does nothing.
            fo.postDelayed({ if (mediamod == 2 && aktfajl === f) { mediamod = 0; mediaallapot() } }, mp)
            return
        }
        // The resume position applies only to the resumed file; clearing folytfajl makes the next
        // pick advance normally.
        val poz = if (folytfajl?.nev == f.nev) folytpoz else 0
        folytfajl = null
        mediamod = 1
        mp = MediaPlayer().apply {
            // On preparation: attach the surface, seek back for a resumed video, and start only if
            // a surface exists and the screen is still empty.
            setOnPreparedListener { pl ->
                mpkesz = true
                feluletsurface?.let { pl.setSurface(it) }
                if (poz > 0) pl.seekTo(poz)
                if (feluletsurface != null && ures()) pl.start()
            }
            setOnCompletionListener { mediastop(); mediamod = 0; mediaallapot() }
            // Handled on the main thread; returning true keeps the completion listener from also
            // running, so media stays stopped until mediaallapot is called again.
            setOnErrorListener { _, _, _ -> fo.post { mediastop(); mediamod = 0 }; true }
            setDataSource(App.context, f.uri)
            prepareAsync()
        }
    }

    /**
     * Video for mediamod 1, the image for 2, else the venue name; aktkep goes to a local because a
     * delegated property cannot be smart-cast after a null check.
     */
    @Composable
    fun mediapanel(hatter: Color, betu: Color) {
        Box(Modifier.fillMaxSize().background(hatter), contentAlignment = Alignment.Center) {
            val kep = aktkep
            if (mediamod == 1) AndroidView(factory = MediapanelTextureFactory, modifier = Modifier.fillMaxSize())
            else if (mediamod == 2 && kep != null) Image(kep, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else Text(App.helyszinnev, color = betu, fontSize = 40.sp)
        }
    }

    /**
     * s scales every size; the header adds the VIP name after the table name only when one is set.
     */
    @Composable
    fun rendelespanel(s: Float, betu: Color, hatter: Color) {
        Column(Modifier.fillMaxSize().background(hatter).padding((16 * s).dp)) {
            Text(asztalnev + (if (vipnev != "") "  $vipnev" else ""), color = betu, fontSize = (28 * s).sp)
            Column(Modifier.weight(1f)) {
                for (sor in sorok) Row(Modifier.fillMaxWidth()) {
                    Text(Math.ToString(sor.db) + " x " + sor.nev + (if (sor.extra != "") " " + sor.extra else ""), color = betu, fontSize = (24 * s).sp, modifier = Modifier.weight(1f))
                    Text(Math.ToString(sor.ar) + App.alappenznem, color = betu, fontSize = (24 * s).sp)
                }
            }
            Text(App.szava("Összesen") + ": " + Math.ToString(osszeg) + App.alappenznem, color = betu, fontSize = (36 * s).sp, fontWeight = FontWeight.Bold)
            // Hidden when vevoborravalo is "0"; the current percent's button is marked, and
            // Rendben shows only until confirmed.
            if (beall("vevoborravalo") != "0") {
                Text(App.szava("Borravaló") + ": " + Math.ToString(aktborravaloosszeg) + App.alappenznem, color = betu, fontSize = (24 * s).sp)
                Row(horizontalArrangement = Arrangement.spacedBy((8 * s).dp)) {
                    for (p in borravalok) {
                        val kijelolt = borraszazalek == p
                        FeketeGomb("$p%", width = (120 * s).toInt(), selected = kijelolt, onClick = KijeloltBorraLambda(kijelolt, p))
                    }
                    if (!megerositve) FeketeGomb(App.szava("Rendben"), onClick = MegerositLambda)
                }
            }
        }
    }

    @Composable
    fun fizetespanel(s: Float, hatter: Color, betu: Color) {
        Box(Modifier.fillMaxSize().background(hatter), contentAlignment = Alignment.Center) {
            Text(App.szava("Fizetendő") + ": " + Math.ToString(fizetesosszeg) + App.alappenznem, color = betu, fontSize = (48 * s).sp)
        }
    }

    @Composable
    fun sikerespanel(s: Float) {
        Column(Modifier.fillMaxSize().background(Color(0xFF1B7F3A)), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(App.szava("Sikeres fizetés"), color = Color.White, fontSize = (48 * s).sp)
            // The tip line appears only for a positive tip.
            if (fizetesborravalo > 0) Text(App.szava("Borravaló") + ": " + Math.ToString(fizetesborravalo) + App.alappenznem, color = Color.White, fontSize = (28 * s).sp)
        }
    }

    @Composable
    fun sikertelenpanel(s: Float) {
        Column(Modifier.fillMaxSize().background(Color(0xFFB00020)), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(App.szava("Sikertelen fizetés"), color = Color.White, fontSize = (48 * s).sp)
            Text(hibauzenet, color = Color.White, fontSize = (24 * s).sp)
        }
    }
}
