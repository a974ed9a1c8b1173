package hu.ixsavan.ixsavan

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

class hazhozugyfel(private val ablak: Activity) {

    // Suggestion popup shown 56 dp below the top, one clickable row per autolista entry.
    @Composable
    private fun ajanlo() {
        Popup(
            alignment = Alignment.TopStart,
            offset = IntOffset(0, with(ablak.resources.displayMetrics) { 56f * density }.toInt()),
            onDismissRequest = { automezo = 0 },
            properties = PopupProperties(focusable = false)
        ) {
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .background(Color.White)
                    .border(1.dp, Color.Black),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each entry is a pair: first is passed to kereses as ugyfelid, second is the
                // displayed name.
                autolista.forEach {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .nemvillanokatt {
                                // The chosen name replaces the current one, and the phone number
                                // is reset to empty.
                                cimtipus.nev = it.second
                                cimtipus.telefonszam = ""

                                kereses(
                                    ugyfelid = it.first,
                                    create = { szovegmezőcímek.clear() },
                                    cancel = { szovegmezőcímek.clear() },
                                    done = { szovegmezőcímek.addAll(autolista.asReversed()) },
                                    ablak = ablak
                                )
                                // Emptying the list after a selection leaves the popup with no
                                // rows.
                                autolista.clear()
                            }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // A single line keeps long names inside the fixed 40 dp row height.
                        Text(text = it.second, color = Color.Black, fontSize = 15.sp, maxLines = 1)
                    }
                }
            }
        }
    }

    class cimtype(val ugyfelid: Long, val cimekid: Long, val nev: String, val telefonszam: String, val varos: String, val cim: String)
}
