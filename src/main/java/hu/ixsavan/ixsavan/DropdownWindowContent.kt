/*
 * Renders a 300 dp selection panel with an optional search field bound to kereso, a scrolling list
 * of the caller-filtered szurt entries, a two-line divider and a bottom row with OK and cancel
 * buttons. Its height is sized from the full lista and capped to the height the enclosing
 * BoxWithConstraints allows. Selection lives in the caller-supplied kijelolt state.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Each Pair holds an id and its display text; ok receives the selected id or null, while megsem
 * gets nothing.
 */
internal class DropdownWindowContent(
    private val lista: List<Pair<Long, String>>,
    private val vankereso: Boolean,
    private val kereso: MutableState<String>,
    private val szurt: List<Pair<Long, String>>,
    private val kijelolt: MutableState<Long?>,
    private val ok: (Long?) -> Unit,
    private val megsem: () -> Unit
) {
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // legyen eleg magas, de ne lepje tul a rendelkezesre allo helyet
        val bmag = scope.maxHeight
        // meret a lista alapjan:
        val lmag = (lista.size * 45).dp
        val hked = (if (vankereso) 58 else 2).dp
        val fmag = 70.dp + 4.dp
        val mmag = lmag + (hked + fmag)
        var magassag = mmag
        // Caps the panel 40 dp short of maxHeight: with 10 entries and search, mmag is 450 + 58 +
        // 74 = 582 dp, and a 500 dp maxHeight turns it into 460 dp.
        if (mmag > bmag - 40.dp) magassag = bmag - 40.dp
        // Height follows lista, not szurt, so filtering never shrinks the panel; the LazyColumn's
        // weight of 1 absorbs the leftover space.
        val modifier: Modifier = Modifier
            .width(300.dp)
            .height(magassag)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFFBEBEBE))
            .border(2.dp, Color.Black, RoundedCornerShape(5.dp))
            .nemvillanokatt()
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = modifier
        ) {
            if (vankereso)
                // Typing only writes kereso; the shown list changes only once the caller supplies
                // a new szurt.
                bevitelimezo("", kereso.value, Modifier.fillMaxWidth().padding(horizontal = 10.dp), mezo_valt = { kereso.value = it },
                    cimke = App.szava("Keresés"), textAlign = TextAlign.End, ikon = R.drawable.szurimage)
            // a szurt lista:
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 2.dp, end = 2.dp, top = 2.dp)) {
                // Rows share kijelolt and get an empty trailing lambda; this class never writes
                // kijelolt itself.
                itemsIndexed(szurt) { index, it ->
                    dropdownSor(it.second, index, szurt, kijelolt, false) { }
                }
            }
            // elvalaszto vonal:
            Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.Black))
            // A black 1 dp line above a white one forms a two-tone divider.
            Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).height(1.dp).background(Color.White))
            // bal szelen OK, jobb szelen MEGSEM:
            Row(
                Modifier.fillMaxWidth().height(68.dp).padding(top = 10.dp, end = 10.dp, start = 10.dp, bottom = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom) {
                // The fourth argument is true only while something is selected, and onClick reads
                // kijelolt at click time, so ok gets the current id.
                kisgomb(App.szava("Ok"), 130, false, kijelolt.value != null, onClick = { ok(kijelolt.value) })
                kisgomb(App.szava("Mégsem"), 130, onClick = megsem)
            }
        }
    }
}
