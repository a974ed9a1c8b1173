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
 * getString accepts a null id and must still return a String.
 */
class vipfizetes (
    private val getString:(Int?)->String
) {
    private var fizetendoosszeg = 0.0
    private var fizetendoosszeg_total = 0.0
    /**
     * Held in a snapshot state list, so adding or removing entries triggers recomposition of any
     * composable that reads it; a plain ArrayList would not.
     */
    val afalist = mutableStateListOf<afabonttype>()

    @Composable
    private fun RowScope.fejcella(szoveg: String, suly: Float, igazitas: TextAlign){
        Text(modifier = Modifier.weight(suly),
            text = szoveg, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black,
            textAlign = igazitas
        )
    }

    @Composable
    private fun elvalaszto() {
        // Padding is applied before height, so the line stays 1 dp thick with 5 dp of space above
        // and below, 11 dp in total.
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).height(1.dp).background(Color.Black))
    }
    private class nyomtatasadat(
        val afalist: List<afabonttype>,
        val fizetendoosszeg: Double,
        val fizetendoosszeg_total: Double,
        val kerekites: Double
    )

    private class rendezesvalasz {
        var sikeres: Boolean = false
        var valtozas: Boolean = false
        var uzenet: String = ""
    }

    class szamlasor(
        val darab: String,
        val nev: String,
        val osszeg: String,
        val tipus: Int
    )

    class viptransdatavisszatype {

        var kedvezmeny_nev: String = ""

        var tranzakcioid: Long = 0
        var asztalrendelesid: Long = 0
        var szervizdij : Double = 0.0
        var szamla_vegosszeg : Double = 0.0
        var datum : String = ""

        val termekek = ArrayList<termekgridtyp_alap>()
        val afabontas = ArrayList<afabonttype>()
        var etterem_id: Long = 0L
    }

}
