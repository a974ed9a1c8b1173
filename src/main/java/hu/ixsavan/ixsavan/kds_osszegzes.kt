/*
 * Shows the product summary as a panel: a header with a title and two type buttons, a vertically
 * scrollable drawing, and arrow buttons at the bottom. feltolt swaps in a new product list and
 * bumps valtozat, which is a key of the cached render in felulet, so the drawing is rebuilt for
 * the new list. The gorgeto instance is shared state: the canvas offset, the size callbacks, the
 * scrollbar and the arrow buttons all read or change it. A type button stores the choice in
 * memory, in App.beallitasok and in the settings table, then asks the owning kds window to
 * refresh.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================================================================
// kds_osszegzes.kt — az "Összesítés" panel
// ----------------------------------------------------------------------------
//   valtozat       — a lista-csere növelője (felulet() ezt figyeli)
//   gorgeto        — az összesítő rajz görgetéséhez (kdsgorgeto)
//   osszegzestipus — a kiválasztott összesítés-típus (0 vagy 1)
// ============================================================================
class kds_osszegzes(private val wdw: kds) {

    // Az összesítendő termékek
    var termekek: List<kdstermektype> = emptyList()

    /**
     * termekek is a plain var, so assigning it alone neither recomposes nor invalidates the cached
     * render; this counter is the remember key that does.
     */
    var valtozat: Int by mutableStateOf(0)

    /**
     * One instance per panel, so the scroll position survives recompositions.
     */
    val gorgeto = kdsgorgeto()

    // A kiválasztott összesítés-típus (0 vagy 1)
    var osszegzestipus: Int by mutableStateOf(0)

    // A teljes lista cseréje; a változat növelése újrarajzolást indít
    fun feltolt(lista: List<kdstermektype>) {
        try {
            // The list is assigned before the counter goes up, so the rebuild the increment
            // triggers already reads the new list.
            termekek = lista
            valtozat++
        } catch (ex: Exception) {
            // Failures are reported through globals.hiba with message and stack trace and are not
            // rethrown; the caller always returns normally.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // Összesítés típusának váltása, mentése a beállításokba és a kijelző frissítése
    fun kds_osszeg1_Click(tipus: Int) {
        // The in-memory type is set first, so the button highlight changes even if a later save
        // step throws and is caught.
        try {
            osszegzestipus = tipus
            // If beallitasok is null, this step is skipped, but the database update below still
            // runs.
            App.beallitasok?.set("kdsosszegzestipus", tipus.toString())
            // An UPDATE only changes an existing kdsosszegzestipus row; if that row is absent,
            // nothing is stored and no error is raised.
            adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                "UPDATE settings SET modo = 1, value = ? WHERE var = 'kdsosszegzestipus'",
                tipus.toString())
            // Runs only if both save steps above succeeded.
            wdw.kdsosszegzesfrissit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // A panel kinézete: fejléc (cím + két típus-gomb), alatta görgethető összesítő rajz,
    // alul nyíl-gombok a görgetéshez.
    @Composable
    fun felulet(modifier: Modifier) {
        // Pixels per dp, used to turn the render's pixel height into dp; for example, 600 px at
        // density 2.0 gives 300.dp.
        val d = LocalDensity.current.density
        Column(modifier = modifier) {
            // Fejléc: 12,0,200 → 91,81,217 → 12,0,200 vízszintes
            // színátmenet, "Összesítés" cím, két típus-gomb
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp).background(
                    Brush.horizontalGradient(
                        listOf(Color(12, 0, 200), Color(91, 81, 217), Color(12, 0, 200))))
            ) {
                Text(App.szava("Összesítés"),
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 10.dp, top = 5.dp),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.Top) {
                    // Type 0 uses label "5" at 20 sp, and type 1 uses label "*" at 35 sp; the
                    // matching one is drawn pink.
                    tipusgomb("5", 20, osszegzestipus == 0) { kds_osszeg1_Click(0) }
                    tipusgomb("*", 35, osszegzestipus == 1) { kds_osszeg1_Click(1) }
                }
            }
            // A rajz a rendelkezésre álló szélesség alapján készül
            BoxWithConstraints(modifier = Modifier.weight(1f, false).fillMaxWidth()) {
                val wpx = constraints.maxWidth.toFloat()
                val tm = rememberTextMeasurer()
                // Rebuilt only when valtozat or the width changes, with the products passed as a
                // single-element list; a new r also restarts the LaunchedEffect below, which feeds
                // the last visible height and the new total height back to gorgeto.
                val r = remember(valtozat, wpx) { kdscanvas.Renderr(listOf(termekek), false, null, wpx, tm, d) }
                // A görgető a képernyő sűrűségével számol
                gorgeto.suruseg = d
                // The requested height is the full drawing height, but the weighted parent can cap
                // it; clipToBounds cuts off the overflow, and onSizeChanged reports the real
                // visible height with the content height so gorgeto knows how far it may scroll.
                Box(
                    modifier = Modifier.fillMaxWidth().height((r.magassag / d).dp).clipToBounds()
                        .onSizeChanged { gorgeto.meretek(it.height.toFloat(), r.magassag) }
                        .kdsgorgetes(gorgeto, null)
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Shifting the whole drawing by the current offset is what scrolls it; the
                        // clip above hides the parts outside the box.
                        translate(top = gorgeto.offset) {
                            kdscanvas.rajzol(this, r, d, tm)
                        }
                    }
                    // Görgetősáv
                    kdsgorgetosav(gorgeto, Modifier.fillMaxSize())
                }
                // Új rajz után a görgethető méretek újraszámítása
                LaunchedEffect(r) { gorgeto.meretek(gorgeto.lathatomag, r.magassag) }
            }
            // Lejjebb/feljebb nyíl-gombok
            Row(modifier = Modifier.fillMaxWidth().height(50.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Pushes both arrow buttons to the right end of the row.
                Spacer(Modifier.weight(1f))
                // Enabled flags come from gorgeto, so the buttons follow the current scroll
                // limits.
                kdsnyilgomb(true, gorgeto.lefeleenged) { gorgeto.lefele() }
                kdsnyilgomb(false, gorgeto.felfeleenged) { gorgeto.felfele() }
            }
        }
    }

    // Egy típus-gomb: egykattos kattintással
    @Composable
    private fun tipusgomb(szoveg: String, betumeret: Int, kivalasztva: Boolean, katt: () -> Unit) {
        // Fixed 40 by 50 dp touch area; the callback is wrapped in egykatt inside nemvillanokatt.
        Box(
            modifier = Modifier.size(width = 40.dp, height = 50.dp).nemvillanokatt { egykatt(katt) },
            contentAlignment = Alignment.Center
        ) {
            Text(szoveg, color = if (kivalasztva) Color(255, 182, 193) else Color.White,
                fontSize = betumeret.sp, fontWeight = FontWeight.Bold)
        }
    }
}
