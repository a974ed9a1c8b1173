/*
 * Provides combo-box style pickers over (id, text) pairs. lenyilofej draws the closed field and
 * opens a full-screen window on click. lenyilo keeps a search text and a provisional selection
 * while open and passes the chosen id out. lenyilotobb keeps an editable copy of the selected ids
 * plus the last one added. The open state and the in-window state live in remember slots, so
 * closing the window discards unsaved choices.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A lenyíló zárt alakja: a választott szöveg és egy lefelé mutató háromszög. */
@Composable
private fun lenyilofej(szoveg: String, modifier: Modifier, nyit: () -> Unit) {
    val alak = RoundedCornerShape(5.dp)
    // The whole field is one click target. nemvillanokatt and egykatt wrap the open action, and
    // the text leaves 36 dp on the right for the arrow.
    Box(modifier.height(45.dp).background(Color.White, alak).border(1.dp, fruitszin.sotetszurke, alak).nemvillanokatt { egykatt(nyit) },
        contentAlignment = Alignment.CenterStart) {
        Text(szoveg, Modifier.padding(start = 10.dp, end = 36.dp), color = Color.Black, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // a 66 dp széles háromszög felére kicsinyítve
        Canvas(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp).size(33.dp, 7.dp)) {
            // The translate is applied inside the 0.5 scale, so its -50 dp offset moves the
            // drawing by 25 dp on screen.
            scale(0.5f, 0.5f, Offset.Zero) { translate(0f, -50 * density) { TriangleDrawScope(fruitszin.sotetszurke)(this) } }
        }
    }
}

/** Lenyíló lista (id, szöveg) párokból; vankereso esetén keresőmezővel; a választott id a valaszt-ba jut. */
@Composable
fun lenyilo(lista: List<Pair<Long, String>>, kijelolt: Long?, modifier: Modifier = Modifier, vankereso: Boolean = false, valaszt: (Long) -> Unit) {
    val nyitva = remember { mutableStateOf(false) }
    // When kijelolt is null or not in the list, the field shows an empty text.
    lenyilofej(lista.firstOrNull { it.first == kijelolt }?.second ?: "", modifier) { nyitva.value = true }
    if (nyitva.value) {
        // These are remembered only while the window is open. Reopening starts with an empty
        // search and the current kijelolt again.
        val kereso = remember { mutableStateOf("") }
        val kij = remember { mutableStateOf(kijelolt) }
        val keres = globals.ekezetcsere(kereso.value).lowercase().trim()
        // The search ignores accents and letter case and matches substrings. For example, a search
        // for "eto" finds a row named "Étolaj". An empty search keeps every row.
        val szurt = lista.filter { keres == "" || globals.ekezetcsere(it.second).lowercase().contains(keres) }
        val megsem = DropdownCancelAction { nyitva.value = false }
        teljeskepernyosablak(megsem) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The window gets both the full list and the filtered rows. Choosing closes the
                // window before valaszt runs, and valaszt is wrapped in vedett.
                DropdownWindowContent(lista, vankereso, kereso, szurt, kij, { DropdownSelectAction(kij) { id -> nyitva.value = false; vedett { valaszt(id) } }() }, megsem).invoke(this)
            }
        }
    }
}

/** Több elem választása lenyíló listából; Ok-ra a választott id-k és az utoljára hozzáadott id a valaszt-ba jut. */
@Composable
fun lenyilotobb(lista: List<Pair<Long, String>>, kivalasztott: List<Long>, modifier: Modifier = Modifier, valaszt: (List<Long>, Long) -> Unit) {
    val nyitva = remember { mutableStateOf(false) }
    // The field lists the selected names in list order, not in the order they were picked. Ids not
    // in the list are left out.
    lenyilofej(lista.filter { it.first in kivalasztott }.joinToString(", ") { it.second }, modifier) { nyitva.value = true }
    if (nyitva.value) {
        // This is a working copy of the selection. The caller's list is reported back through
        // valaszt only by the window content, so cancelling leaves it unchanged.
        val valasztott = remember { mutableStateListOf<Long>().apply { addAll(kivalasztott) } }
        // Starts as the last already selected id, or -1 when the selection is empty.
        val utolso = remember { mutableStateOf(kivalasztott.lastOrNull() ?: -1L) }
        teljeskepernyosablak({ nyitva.value = false }) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LenyilotobbTartalom(lista, valasztott, utolso, nyitva, valaszt)(this)
            }
        }
    }
}

/** A többválasztós lista sorai. */
fun LenyilotobbLista(lista: List<Pair<Long, String>>, valasztott: SnapshotStateList<Long>, utolso: MutableState<Long>): LazyListScope.() -> Unit =
    LenyiloTobbSorok(lista, valasztott, utolso)

/** Egy sor a lenyíló ablak listájában: kattintásra kijelöli a sor id-jét. */
@Composable
fun dropdownSor(szoveg: String, index: Int, lista: List<Pair<Long, String>>, kijelolt: MutableState<Long?>, felkover: Boolean, katt: () -> Unit) {
    // index must be valid in the list that is passed in. Clicking first stores the row's id as the
    // selection, then runs katt.
    val id = lista[index].first
    FruitGrid5sor(szoveg, kijelolt.value == id, felkover = felkover) { kijelolt.value = id; katt() }
}
