/*
 * Renders the general home-delivery settings panel as a scrollable column: a labelled text field
 * for the courier fee name, then four checkboxes. Every control reads its current value from the
 * shared hazhozszallitas object. Each control also gets a handler class built from that same
 * object, and every label passes through hazhozszallitas.szava before display.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Az általános felület tartalma scrollozható oszlopban: futárdíj
 * megnevezés, honlapos rendelések és Brand app beállítások.
 */
internal class HazhozszallitasAltalanosfeluletBox(
    private val hazhozszallitas: hazhozszallitas,
) {
        /**
         * Declared on BoxScope, so it can only be called inside a Box content lambda, and
         * fillMaxSize then fills that Box.
         */
        @Composable
        fun BoxScope.Content() {
            // Padding comes after verticalScroll, so it sits inside the scrolled content and
            // scrolls with it. rememberScrollState keeps the offset across recompositions.
            Column(modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                //Futárdíj megnevezés, mezőnév:
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The fixed 140 dp label width keeps the field's left edge in a steady place
                    // whatever the label text.
                    Text(
                        hazhozszallitas.szava("Fut\u00e1r d\u00edj megnevez\u00e9s:"),
                        modifier = Modifier.width(140.dp),
                        color = fruitszin.sotetszurke,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Modifier.weight(1f), available because this is inside the Row, gives the
                    // field all Row width left after the 140 dp label.
                    bevitelimezo(
                        "",
                        hazhozszallitas.futardijmegnevezes,
                        Modifier.weight(1f),
                        textAlign = TextAlign.Start,
                        mezo_valt = HazhozszallitasFutardijValtozas(hazhozszallitas),
                    )
                }
                //Honlapos logika:
                checkbox2(
                    hazhozszallitas.szava("Honlap:"),
                    hazhozszallitas.honlaprendeles,
                    onValueChange = HazhozszallitasHonlapValtozas(hazhozszallitas),
                )
                // Each checkbox pairs one hazhozszallitas property with its own handler class, so
                // adding or changing an option means keeping both in step.
                checkbox2(
                    hazhozszallitas.szava("Honlapos rendel\u00e9sek automatikus felv\u00e9tele:"),
                    hazhozszallitas.hazhozhonlapauto,
                    onValueChange = HazhozszallitasHazhozhonlapautoValtozas(hazhozszallitas),
                )
                checkbox2(
                    hazhozszallitas.szava("Honlapos rendel\u00e9sekn\u00e9l automatikus term\u00e9k kapcsol\u00e1s:"),
                    hazhozszallitas.honlapkapcstermek,
                    onValueChange = HazhozszallitasHonlapkapcstermekValtozas(hazhozszallitas),
                )
                checkbox2(
                    hazhozszallitas.szava("Brand app rendel\u00e9sek fogad\u00e1sa"),
                    hazhozszallitas.brandapprendelesek,
                    onValueChange = HazhozszallitasBrandapprendelesekValtozas(hazhozszallitas),
                )
            }
        }
}
