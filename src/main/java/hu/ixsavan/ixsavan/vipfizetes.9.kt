package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype

class vipfizetes {


    fun osszegnev(fz: fizetestype): String {
        // When the rate is exactly 1.0 only the amount and short name are shown; otherwise a
        // second line adds the amount converted at fz.arfolyam, rounded to App.alappenzkerek and
        // followed by App.alappenznem. A null rovidnev prints as empty text.
        return if (fz.arfolyam == 1.0) globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev ?: "")
               else globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev ?: "") +
                     "\n(" + globals.szamformaz(Math.Round(fz.osszeg * fz.arfolyam, App.alappenzkerek)) +
                     App.alappenznem + ")"
    }




    // On-screen keypad: six rows of four keys, each key drawn by racsgomb
    @Composable
    private fun billentyuzet() {
        // The order of the lists is the on-screen order: rows top to bottom, keys left to right.
        val sorok = listOf(
            listOf("p0", "p1", "p2", "p3"),
            listOf("1", "2", "3", "p4"),
            listOf("4", "5", "6", "p5"),
            listOf("7", "8", "9", "p6"),
            listOf(",", "0", "00", "<"),
            listOf("p10", "p9", "p8", "p7")
        )

        Column(Modifier.fillMaxSize()) {
            sorok.forEach { sor ->
                Row(Modifier.fillMaxWidth().aspectRatio(4f)) {
                    sor.forEach { g ->
                        Box(Modifier.weight(1f).fillMaxHeight().padding(5.dp)) {
                            racsgomb(g)
                        }
                    }
                }
            }
        }
    }

}
