/*
 * Renders one row of a lazy list of VIP transactions, taking the transaction at the given index
 * from the list held by the instance. The row is a full-width clickable box, at least 45dp tall,
 * whose click passes the owner and the transaction to viptranzakcioKattintas. Selection is read
 * from the owner's viptrankijelolt collection and decides both the row background and the text
 * colour. Seven columns are then laid out in order through beallitasok.viptranzakciokpanelOszlop.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import hu.ixsavan.ixsavan.tableload.Math

internal class ViptranzakciokpanelItemLambda(private val items: List<beallitasok.viptranzakciok>, private val owner: beallitasok)
{
 @Composable
 operator fun invoke(scope: LazyItemScope, index: Int)
 {
  Viptranzakciokpanel_Item(items, owner, index)
 }

 @Composable
 private fun Viptranzakciokpanel_Item(items: List<beallitasok.viptranzakciok>, owner: beallitasok, index: Int)
 {
  // Index must lie within the bounds of items, otherwise this lookup throws.
  val tran = items[index]
  // A transaction with a null tranzakcioid is never treated as selected, so it always gets black
  // text and its own background colour.
  val kijelolt = (tran.tranzakcioid != null && owner.viptrankijelolt.contains(tran.tranzakcioid))
  val fg = if (kijelolt) Color.White else Color.Black

  Box(
   modifier = Modifier
    .fillMaxWidth()
    .heightIn(min = 45.dp)
    .nemvillanokatt {viptranzakcioKattintas(owner, tran)},
   contentAlignment = Alignment.CenterStart
  )
  {
   // Row background: highlight image for selected rows, plain colour otherwise
   if (kijelolt)
   {
    // FillBounds stretches the highlight image to whatever height the row content gives the box.
    Image(
     painter = kepfesto(R.drawable.sorhatter_aktiv),
     contentDescription = null,
     modifier = Modifier.matchParentSize(),
     contentScale = ContentScale.FillBounds
    )
   }
   else
   {
    // The 1dp vertical padding leaves thin uncoloured strips at the top and bottom, so stacked
    // unselected rows stay visually apart.
    Box(
     modifier = Modifier
      .matchParentSize()
      .padding(horizontal = 0.dp, vertical = 1.dp)
      .background(tran.sorhatter)
    )
   }

   Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
   )
   {
    // The later calls pass the same parameters by position: text, weight, align, padH, enDatum,
    // fg, and optionally modifier.
    beallitasok.viptranzakciokpanelOszlop(
     scope = this@Row,
     text = tran.datum,
     weight = 90,
     align = TextAlign.Start,
     padH = 10,
     enDatum = false,
     fg = fg,
     modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 7.dp)
    )
    beallitasok.viptranzakciokpanelOszlop(this@Row, App.szava(tran.tipus), null, TextAlign.Center, 12, false, fg)
    beallitasok.viptranzakciokpanelOszlop(this@Row, Math.ToString(tran.osszegkiir), 85, TextAlign.Center, 12, false, fg)
    // Missing points or money amounts show as an empty string, so the column is still laid out.
    beallitasok.viptranzakciokpanelOszlop(this@Row, tran.pont?.let { Math.ToString(it) } ?: "", 85, TextAlign.Center, 12, false, fg)
    beallitasok.viptranzakciokpanelOszlop(this@Row, tran.penz?.let { Math.ToString(it) } ?: "", 85, TextAlign.Center, 12, false, fg)
    beallitasok.viptranzakciokpanelOszlop(this@Row, Math.ToString(tran.egyenleg), 85, TextAlign.Center, 12, false, fg)
    beallitasok.viptranzakciokpanelOszlop(this@Row, tran.nev, 110, TextAlign.End, 12, false, fg, Modifier.padding(end = 10.dp))
   }
  }
 }
}
