package hu.ixsavan.ixsavan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

// Members used here but declared elsewhere in the class:
// val fut: Boolean
// val aktivgomb: Int
// fun penzgomb0_Click(i: Int)
// fun szam1_Click(szam: String)
// fun szam00_Click()
// fun tizedes_Click()
// fun vissza_Click()
class vipfizetes {

    private val penzgombok: SnapshotStateList<fizetes.penznemtype?>

    // Draws one keypad button, choosing the button's label and action from the given key text.
    // Keys starting with "p" are currency buttons, indexed into penzgombok.
    @Composable
    private fun racsgomb(g: String) {
        if (g.startsWith("p")) {
            // The text after "p" must be a plain integer and a valid index into penzgombok, or
            // this throws. For example, "p2" reads slot 2.
            val number = Integer.parseInt(g.substring(1))
            val pm = penzgombok[number]
            // An empty (null) slot still draws a button, but with no caption and disabled. A
            // currency button is clickable only when it is supported and fut is false, and it is
            // highlighted only when it is the aktivgomb.
            FeketeGomb(
                szoveg = pm?.rnev ?: "",
                enabled = pm != null && pm.tamogatott && !fut,
                width = 0,
                height = 1000,
                selected = aktivgomb == number && pm != null,
                fontsize = 24,
            ) { penzgomb0_Click(number) }
        } else {
            // Any key text not listed below is shown as its own caption and passed to szam1_Click
            // as a digit.
            when (g) {
                "<"  -> FeketeGomb(szoveg = "", enabled = !fut, width = 0, height = 1000, vissza = true)
                { vissza_Click() }
                "00" -> FeketeGomb(szoveg = "00", enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { szam00_Click() }
                ","  -> FeketeGomb(szoveg = ",", enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { tizedes_Click() }
                else -> FeketeGomb(szoveg = g, enabled = !fut, width = 0, height = 1000, fontsize = 30, szamgomb = true)
                { szam1_Click(g) }
            }
        }
    }

}
