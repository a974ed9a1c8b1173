/*
 * Renders a popup panel for picking several ids: a fixed-width, rounded grey frame with a
 * scrollable list of id/label pairs above Ok and Mégsem buttons. The selection list and
 * last-picked id belong to the caller and are passed to LenyilotobbLista for the rows. Ok clears
 * nyitva and then hands both values to valaszt, while Mégsem only clears nyitva.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class LenyilotobbTartalom(private val lista: List<Pair<Long, String>>, private val valasztott: SnapshotStateList<Long>, private val utolso: MutableState<Long>, private val nyitva: MutableState<Boolean>, private val valaszt: (List<Long>, Long) -> Unit) {

  /**
   * Needs the enclosing BoxWithConstraints scope for maxHeight. With 3 items the panel is 3*45+76
   * = 211dp, but if maxHeight is 200dp it is capped at 160dp.
   */
  @Composable
  operator fun invoke(doboz: BoxWithConstraintsScope) {
    // Fits all items plus the button row, but never taller than the available height minus 40dp
    val magassag = minOf(((lista.size * 45) + 76).dp, doboz.maxHeight - 40.dp)
    
    // The background comes after clip, so the grey fill keeps the 5dp rounded corners.
    val keret = Modifier.width(300.dp).height(magassag).
                  clip(RoundedCornerShape(5.dp)).background(Color(190, 190, 190)).
                  border(2.dp, Color.Black, RoundedCornerShape(5.dp)).nemvillanokatt()

    Column(keret, Arrangement.Top, Alignment.Start) {
      // weight(1f) gives the list whatever height is left above the dividers and the 68dp button
      // row, so the list scrolls when magassag was capped.
      LazyColumn(Modifier.weight(1.0f).fillMaxWidth().padding(2.dp, 2.dp, 2.dp, 0.dp), content = LenyilotobbLista(lista, valasztott, utolso))

      Box(Modifier.fillMaxWidth().padding(2.dp, 0.dp).height(1.dp).background(Color.Black))
      Box(Modifier.fillMaxWidth().padding(2.dp, 0.dp).height(1.dp).background(Color.White))

      Row(Modifier.fillMaxWidth().height(68.dp).padding(10.dp, 10.dp, 10.dp, 15.dp), Arrangement.SpaceBetween, Alignment.Bottom) {
        // Ok stays disabled while nothing is selected, and it closes the panel before calling
        // valaszt.
        kisgomb(App.szava("Ok"   ), 130, enabled = valasztott.isNotEmpty()) { nyitva.value = false; valaszt(valasztott, utolso.value) }
        // The lambda is remembered with nyitva as its key, so recompositions reuse the same
        // instance.
        val megsem = App.szava("Mégsem"); kisgomb(megsem, 130, onClick = remember(nyitva) { { nyitva.value = false } }) 
      }
    }
  }
} // LenyilotobbTartalom
