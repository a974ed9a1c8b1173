/*
 * Shows an incoming message as a full-screen modal with the date, sender, subject and a scrollable
 * body, then reports through valasz how it was closed. ShowDialog builds a ComponentDialog on the
 * UI thread and hosts a ComposeView whose content is felulet, which lays out the fields with mezo
 * and adds an Ok button. Both ways out, the Ok tap (code 1) and the early exit when the activity
 * is already finishing (code 0), go through bezar. The lezarva flag lets bezar dismiss the dialog
 * and call back only once.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each instance is single-use, because lezarva is never reset after the first bezar call.
 */
class fontosuzi(
    private val ablak: Activity,
    private val uzenet: String,
    private val felado: String,
    private val targy: String,
    private val datum: String,
    private val valasz: (Int) -> Unit,
) {
    /**
     * Stays null until the dialog is built, so a bezar call from the finishing-activity branch has
     * nothing to dismiss and only sends the callback.
     */
    private var d: ComponentDialog? = null

    // ensures the dialog is closed and answered only once
    private var lezarva = false

    /**
     * The whole body is posted with runOnUiThread, so callers on any thread can use it, while the
     * dialog and the Compose view are created on the main thread.
     */
    fun ShowDialog() {
        ablak.runOnUiThread {
            // A finishing activity gets no new dialog; answering 0 at once still gives the caller
            // a result.
            if ((ablak.isFinishing)
                    ) {
                bezar(0)
                return@runOnUiThread
            }
            // The translucent, untitled fullscreen theme leaves the screen-filling backdrop drawn
            // in felulet as the only visible background.
            val ujd = ComponentDialog(ablak, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            // Back presses and outside touches are ignored, so the Ok button is the only user path
            // to bezar.
            ujd.setCancelable(false)
            val view = ComposeView(ablak).apply {
                setContent {
                    felulet()
                }
            }
            ujd.setContentView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // Stored before the dialog is shown, so a later bezar can reach it to dismiss it.
            d = ujd
            teljeskepernyosmutat(ujd)
        }
    }

    /**
     * The flag is checked and set before dismissing, so a double tap does nothing more. Because
     * the dismiss exception is caught and logged, valasz(kod) still runs when dismiss fails.
     */
    private fun bezar(kod: Int) {
        if (lezarva) return
        lezarva = true
        try {
            d?.dismiss()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        valasz(kod)
    }

    /**
     * One label and value row: the label has a fixed 75dp column, and the bordered value box takes
     * the remaining width through weight(1f). A long subject is cut to two lines with an ellipsis.
     */
    @Composable
    private fun mezo(cimke: String, ertek: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = cimke,
                modifier = Modifier.width(75.dp),
                color = Color(0XFF424242),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        width = 1.dp,
                        color = Color(0XFF424242)
                    )
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = ertek,
                    color = Color(0XFF424242),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }

    /**
     * A fixed 520dp card centred on a full-screen box. The heading, the two field rows, the
     * message body and the button are stacked top to bottom.
     */
    @Composable
    internal fun felulet() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x7f000000))
                .nemvillanokatt(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(520.dp)
                    .FruitHatter(3)
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The translated heading and the date are joined by two spaces and kept to one
                // centred line that ends with an ellipsis when too long.
                Text(
                    text = App.szava("Üzenete érkezett!") + "  " + datum,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp, bottom = 10.dp),
                    color = Color(0XFF424242),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .FruitHatter(2)
                        .padding(15.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    mezo(App.szava("Feladó:"), felado)
                    mezo(App.szava("Tárgy:"), targy)
                    // heightIn comes before verticalScroll, so the box grows from 50dp up to
                    // 260dp, and longer text then scrolls inside it. Because padding follows the
                    // scroll, it scrolls with the text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp, max = 260.dp)
                            .border(
                                width = 1.dp,
                                color = Color(0XFF424242)
                            )
                            .verticalScroll(rememberScrollState())
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = uzenet,
                            color = Color(0XFF424242),
                            fontSize = 16.sp
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Tapping Ok closes the dialog through bezar and reports 1 to valasz.
                        FeketeGomb(App.szava("Ok"), true, 133, 50) {
                            bezar(1)
                        }
                    }
                }
            }
        }
    }
}
