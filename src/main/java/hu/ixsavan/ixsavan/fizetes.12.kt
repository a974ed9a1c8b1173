package hu.ixsavan.ixsavan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class fizetes {
    /**
     * Snapshot state list, so recomposition follows changes to the currency buttons.
     */
    private val penzgombok: SnapshotStateList<penznemtype> = mutableStateListOf<penznemtype>()

    // One button of the keypad grid; labels starting with "p" are currency buttons
    @Composable
    private fun racsgomb(g: String) {
        when (g) {   // choose the button and its action by the label
            "00" -> FeketeGomb("00", true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { szam00_Click() })
            "," -> FeketeGomb(",", true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { tizedes_Click() })
            "<" -> FeketeGomb("", true, 0, 1000, false, 0, false, false, false, true, false, false, false, onClick = { vissza_Click() })
            else ->
                if (g.startsWith("p")) {
                    // Text after the leading "p" must parse as an integer; "p" alone or a
                    // non-numeric tail throws NumberFormatException, so labels like "p0", "p3" are
                    // expected.
                    val g_szam = g.substring(1).toInt()
                    // The parsed number is an index into penzgombok; a value outside its size
                    // throws IndexOutOfBoundsException rather than falling back.
                    val penznem = penzgombok[g_szam]
                    val gombnev =  penznem?.rnev ?: ""
                    // A missing currency yields an empty label and a disabled button instead of
                    // failing the composition.
                    val mehet =  if (penznem != null) penznem.tamogatott else false
                    FeketeGomb(gombnev, enabled =  mehet, width =  0, height = 1000, selected = (aktivgomb == g_szam && penznem != null), fontsize = 24, ismetel = false, kiemelt =  false, szamgomb = false, vissza = false, kisgomb = false, piros = false, kek = false, onClick = {penzgomb0_Click(g_szam)})
                }
                else
                    FeketeGomb(g, true, 0, 1000, false, 30, false, false, true, false, false, false, false, onClick = { szam1_Click(g) })

        }
    }
}
