/*
 * Draws one row of a modifier picker in Jetpack Compose, picked by index from the items list. The
 * row shows the modifier's group label, coloured by whether f reports the group's rule as met, an
 * optional group count line, the modifier name, its surcharge, its current quantity, an optional
 * total column and minus/plus buttons. The click handlers come from minusKattintas and
 * plusKattintas, built from f and the row's item. The row keeps no state of its own: it reads
 * aktdarab on each composition, and any change to it comes through those handlers.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items supplies the rows by index, and csoportok is searched by group id for the count line. f
 * provides the group rule check, the modlist used for the separator test and the kotmodbovitett
 * flag. kotmodos switches on the extra total column.
 */
class ModositolistaItem(
    private val items: List<modositoktype>,
    private val f: termekfelutes,
    private val kotmodos: Boolean,
    private val csoportok: List<modositocsoptype>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val m = items[index]

        // Group name colour: grey without a group, red if the group's rule is not met, green otherwise
        val csopszin = when {
            m.modositocsid == null -> Color(0x99, 0x99, 0x99)
            !f.csoportoke(m.modositocsid) -> Color(0xaa, 0x32, 0x32)
            else -> Color(0x32, 0xaa, 0x32)
        }

        Column {
            // Separator line before the first row of a new modifier group
            if (index > 0 && (m.modcsoportnev != "" && m.modcsoportnev != "-" || m.modcsoportnev == "-" && index > 0 && f.modlist[index - 1].modositocsid != null)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color.Black)
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (m.modcsoportnev == "-") "" else m.modcsoportnev,
                        color = csopszin,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    // firstOrNull gives null when no entry in csoportok has this id, and that null
                    // is passed on to darabszoveg. An empty result leaves out the second line.
                    if (m.modcsoportnev != "" && m.modcsoportnev != "-" && m.modositocsid != null) {
                        val element = csoportok.firstOrNull { it.id == m.modositocsid }
                        val dsz = darabszoveg(element)
                        if (dsz != "") {
                            Text(
                                text = dsz,
                                color = Color(0xff333333),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
                Text(
                    text = m.modosito_nev,
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
                Text(
                    text = globals.szamformaz(m.felar),
                    modifier = Modifier.width(70.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = m.aktdarab.toString(),
                    modifier = Modifier.width(80.dp),
                    color = if (m.aktdarab > 0) Color(0x10, 0x59, 0xff) else Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // The total column is the quantity times termekdarab, formatted: aktdarab 2 and
                // termekdarab 3 show szamformaz(6). It appears only when kotmodos is set and
                // f.kotmodbovitett is not.
                if (kotmodos && !f.kotmodbovitett) {
                    Text(
                        text = globals.szamformaz(m.aktdarab * m.termekdarab),
                        modifier = Modifier.width(70.dp),
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Box(Modifier.width(75.dp), Alignment.Center) {
                    // Minus is disabled at zero, so the button cannot lower the quantity further.
                    // Plus has no such limit here.
                    kisgomb(
                        "-", 65, false, enabled = m.aktdarab > 0,
                        onClick = minusKattintas(f, m),
                    )
                }
                Box(Modifier.width(75.dp), Alignment.Center) {
                    kisgomb(
                        "+", 65,
                        onClick = plusKattintas(f, m),
                    )
                }
            }
        }
    }
}
