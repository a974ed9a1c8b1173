package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

class kds : FruitForm()
{
    @Composable
    private fun fogrid()
    {
        BoxWithConstraints (Modifier.fillMaxSize()) {
            // one column per ~250 dp of available width, at least one
            val oszlszam = max(1, (this.maxWidth.value / 250f).roundToInt()); LaunchedEffect(oszlszam) { fogridEffect(oszlszam) }
            val al = getAsztallista()
            // Each column shows two entries, i and i+oszl.
            val oszl = al.count()/2
            Row (Modifier.fillMaxSize(),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top)
            {
                for (i in 0..oszl-1)
                {
                    // first half of the list fills the upper row, second half the lower row
                    val bal = al[i]; val jobb = al[i + oszl]
                    // The first column has no start padding. The last column has no end padding
                    // only when there are several columns.
                    Column(Modifier.weight(1f).fillMaxHeight().padding(start = if (i == 0) { 0.dp } else { 2.dp }, end = if (i == oszl-1 && oszl > 1) { 0.dp } else { 3.dp }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Keying on the pair keeps composed state with the same entries.
                        key(bal, jobb) {
                            // A visible entry with sorspan 3 takes the whole column height, and
                            // jobb is not drawn.
                            if (bal.lathato && bal.sorspan == 3) { bal.felulet(Modifier.fillMaxSize()) } else
                            {
                                Box (Modifier.weight(1f).fillMaxWidth(),contentAlignment = Alignment.TopStart){ if (bal.lathato) { bal.felulet(Modifier.fillMaxSize()) } }
                                Spacer(Modifier.height(5.dp))
                                Box (Modifier.weight(1f).fillMaxWidth(),contentAlignment = Alignment.TopStart){ if (jobb.lathato) { jobb.felulet(Modifier.fillMaxSize()) } }
                            }
                        }
                    }
                }
            }
        }
    }
    companion object
    {
        fun megnyit(ablak : Activity)
        {
            // Start a new instance only when none is alive. Otherwise reorder the existing one to
            // the front so a second copy is not stacked.
            if (App.kdsform == null || App.kdsform!!.isFinishing || App.kdsform!!.isDestroyed) { ablak.startActivity(Intent(ablak,kds::class.java)) }
            else { ablak.startActivity(Intent(ablak,kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
        }
        fun maxoldalszamol(db : Int, oszl : Int): Int
        {
            // A non-positive column count would divide by zero, so it reports a single page
            // instead.
            if (oszl <= 0) { return 1 }
            // Ceiling division by the number of slots per page (two per column). For example, db=7
            // and oszl=2 give 4 slots, so 2 pages; db=8 also gives 2.
            return if (db % (oszl * 2) == 0) { db / (oszl * 2) } else { db / (oszl * 2) + 1 }
        }

    }
}
