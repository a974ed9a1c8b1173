/*
 * Draws a scrollable, read-only detail panel for the record in owner.kifizreszlet. It shows a bold
 * tipus heading, then seven label-and-value rows, then a bordered frame for the alairas bitmap.
 * Every field is read again on each composition, and a null record leaves the panel's shape intact
 * with empty boxes.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class KifizetesreszletFeherdoboz(private val owner: admin) {
    @Composable
    operator fun invoke(feherdoboz: BoxScope) {
        // The record may be null; every access below uses ?. and falls back to an empty string or
        // to no image.
        val r = owner.kifizreszlet
        // verticalScroll lets the column grow taller than its container, and rememberScrollState
        // keeps the scroll position across recompositions.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                text = r?.tipus ?: "", modifier = Modifier.padding(start = 10.dp, top = 5.dp),
                color = admin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            // The list order is the on-screen row order, and each label goes through App.szava
            // before it is shown.
            val mezohet = listOf(
                "Összeg:" to r?.osszeg,
                "Átvevő:" to r?.atvevo,
                "Kifizető:" to r?.kifizeto,
                "Rögzítette:" to r?.rogzito,
                "Dátum:" to r?.datum,
                "Jogcím:" to r?.jogcim,
                "Megjegyzés:" to r?.megjegyzes
            )
            mezohet.forEach { (cimke, ertek) ->
                Text(
                    text = App.szava(cimke), modifier = Modifier.padding(start = 10.dp, top = 5.dp),
                    color = admin.sotetszurke, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                // Each row is a fixed 36 dp high with right-aligned text and maxLines = 1, so a
                // long value is cut to one line instead of growing the row.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).height(36.dp)
                        .border(1.dp, admin.sotetszurke).padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        text = ertek ?: "", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
            // The 104 dp border is drawn even when alairas is null, leaving an empty frame.
            Box(
                modifier = Modifier.fillMaxWidth().padding(10.dp).height(104.dp).border(1.dp, admin.sotetszurke),
                contentAlignment = Alignment.TopStart
            ) {
                // ContentScale.Fit scales the bitmap to fit inside the frame while keeping its
                // aspect ratio, so it is never cropped.
                r?.alairas?.also { k ->
                    Image(
                        bitmap = k, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}
