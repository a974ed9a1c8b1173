/*
 * Holds two private amounts that start at zero and a public, Compose-observable list of
 * afabonttype entries.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

/**
 * getString takes a possibly null Int and returns a String; it is stored privately.
 */
class vipfizetes (
    private val getString:(Int?)->String
) {
    /**
     * Both amounts start at 0.0 and, as private vars, can change only from inside this class.
     */
    private var fizetendoosszeg = 0.0
    private var fizetendoosszeg_total = 0.0
    /**
     * A snapshot state list: composables that read it recompose when entries are added or removed,
     * and any caller can modify it.
     */
    val afalist = mutableStateListOf<afabonttype>()

}
