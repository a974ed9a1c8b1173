/*
 * Draws one fixed-height row of a lazy list for the element at the given index, which is cast to
 * termekgridtyp_alap. A background image chosen by the item's active state sits under a row of
 * texts. Clicks go through nemvillanokatt to kattintasTiltas with f and the item. When f.kormod is
 * false the row shows detail columns; otherwise everything after the name goes to korracs together
 * with maxkor.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

class BovitettListaItem(private val items: List<*>, private val sormagassag: Int, private val f: termekfelutes, private val maxkor: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, and the element must be a termekgridtyp_alap, or the
        // cast throws ClassCastException.
        val t = items[index] as termekgridtyp_alap
        // Only the value 1 counts as active; any other value gives the inactive background and
        // colors.
        val aktiv = t.aktiv==1

        val betu = t.bovitettbetuszin

        // The row height is sormagassag taken as dp, so 60 gives a 60.dp row.
        Box(Modifier.fillMaxWidth().height(sormagassag.dp).nemvillanokatt({ kattintasTiltas(f,t) })) {

            // FillBounds stretches the background to the box without keeping its aspect ratio.
            Image(painter = kepfesto(if (aktiv)R.drawable.sorhatter_aktiv else R.drawable.sorhatter), contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)

            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {


                // The count and name columns have fixed widths of 32 and 160 dp; the later columns
                // share what is left by weight.
                Text(text = t.darab, modifier = Modifier.width(32.dp).padding(start = 3.dp), color = betu, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(text = t.termeknev, modifier = Modifier.width(160.dp), color = betu, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
                if(!f.kormod) {
                    // The weights 0.6, 2, 1.2, 1 and 1.2 add up to 6, so the modifier names get
                    // 2/6, a third of the remaining width.
                    Text(text = t.kiszerelesnev, modifier = Modifier.weight(0.6f), color = betu, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(text = t.modositonevek, modifier = Modifier.weight(2f), color = betu, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)


                    Column(modifier = Modifier.weight(1.2f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = t.rendelesidobov, color = betu, fontSize = 12.sp)
                        Text(text = t.kor_szambov, color = betu, fontSize = 12.sp)
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = t.usernev, color = betu, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Only the termekgridtyp subtype has elvitelstr; other items give an empty
                        // string, and no line is drawn.
                        val elvitel = (t as? termekgridtyp)?.elvitelstr ?: ""
                        if (elvitel!="") Text(text = elvitel, color = betu, fontSize = 12.sp)
                    }

                    Column(modifier = Modifier.weight(1.2f).padding(end=4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                        Text(text = t.termekarbov1, color = betu, fontSize = 12.sp)
                        // The second price is shown only when it is non-empty, in white on active
                        // rows and green otherwise.
                        if(t.termekarbov2!="") Text(text = t.termekarbov2, color = if (aktiv) Color.White else Color(50,130,50), fontSize = 12.sp)
                    }
                }
                else  {
                    // In this mode korracs takes all the width left after the name and the full
                    // row height.
                    korracs(f,t,maxkor, aktiv, Modifier.weight(1f).fillMaxHeight())
                }

            }


        }
    }
}
