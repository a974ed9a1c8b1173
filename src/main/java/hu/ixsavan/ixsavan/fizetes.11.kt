package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype

class fizetes {

    @Composable
    private fun billentyuzet() {
        // Every row must keep exactly four keys, or the key squares stop lining up between rows.
        val sorok =
            listOf(
                listOf("p0", "p1", "p2", "p3"),
                listOf("1", "2", "3", "p4"),
                listOf("4", "5", "6", "p5"),
                listOf("7", "8", "9", "p6"),
                listOf(",", "0", "00", "<"),
                listOf("p10", "p9", "p8", "p7")
            )
        Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            sorok.forEach { rowKeys ->
                Row(
                        modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f * 4),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                ) {
                    // Minden billentyűhöz:
                    // 1. Adjunk kezelhető súlyt a megfelelő tárolónak (minden sorban 4 gomb lesz!)
                    // 2. Igazítsuk
                    rowKeys.forEach { key ->
                        Box(
                                modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .padding(5.dp),
                                contentAlignment = Alignment.TopStart,
                                propagateMinConstraints = false
                        ) {
                            // IDE KERÜLNEK A GOMBOK!!!
                            racsgomb(key)
                        }
                    }
                }
            }

            // Column futtatási keretének vége
        }
    }

    fun osszegnev(fz: fizetestype): String {
        // Azonos-e a fizetőeszköz az alappénzneménnyel?
        val azon = fz.arfolyam == 1.0
        // Only an exact rate of 1.0 counts as the base currency; any other rate shows two lines,
        // the amount in its own unit and the base-currency equivalent in brackets.
        return if (!azon) {
            // Ha nem, akkor mindkét összeget ki kell írni
            "${globals.szamformaz(fz.osszeg)} ${fz.rovidnev?:""}\n(${globals.szamformaz(
                Math.Round(
                    fz.osszeg * fz.arfolyam,
                    App.alappenzkerek
                )
            )}${App.alappenznem})"
        } else globals.szamformaz(fz.osszeg) + " " + (fz.rovidnev?:"")
    }
}
