package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class hazhozugyfel {

    private var kesz: ((Long, Double) -> Unit)? = null

    /**
     * Reading value here lets a composable caller recompose when the state changes.
     */
    private fun avegenValue(avegenDelegate: State<Boolean>): Boolean {
        return avegenDelegate.value

    }

    /**
     * A null kesz gives the input no completion action.
     */
    @Composable
    private fun mezo(
        cimke: String,
        ertek: String,
        modifier: Modifier,
        tipus: KeyboardType = KeyboardType.Text,
        kesz: (() -> Unit)? = null,
        valtozas: (String) -> Unit,
    ) {
        Row(
            modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 110.dp width lines up the inputs of stacked fields; a longer label wraps
            // to at most two lines, which lineHeight 16.sp keeps inside the row height.
            Text(
                cimke,
                modifier = Modifier.width(110.dp),
                color = fruitszin.sotetszurke,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = 2
            )
            // Modifier.weight(1f) resolves only because this call sits inside the Row's scope, so
            // the input takes all width left after the label.
            bevitelimezo(
                "",
                szoveg = ertek,
                keyboardType = tipus,
                onEnterHandler = kesz,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Start,
                mezo_valt = { valtozas(it) }
            )
        }
    }
}
