package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class terkepnagyitas
{
    var nagyitas by mutableStateOf(1f) // A nagyítás szorzója
    var eltolas by mutableStateOf(Offset.Zero) // Az elmozdított X és Y pozíció
    var ketujjasgesztus = false

    fun emeletvaltas(regi: Int, uj: Int)
    {
        // Visszaállítja a terképet eredeti méretére
        nagyitas = 1f
        // Visszaviszi a terképet a bal felső sarokba
        eltolas = Offset.Zero
    }

}
