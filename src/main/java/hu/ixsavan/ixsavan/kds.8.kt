package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class kds : FruitForm() {

    companion object {
                fun megnyit(ablak: Activity) {
            val k = App.kdsform
            // A finished or destroyed instance cannot be brought forward, so a fresh one is
            // started; otherwise the existing one is reordered to the front.
            if (k == null || k.isFinishing || k.isDestroyed) {
                ablak.startActivity(Intent(ablak, kds::class.java))
            } else ablak.startActivity(Intent(ablak, kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }

        // Number of pages when each page shows oszl * 2 items.
        fun maxoldalszamol(db: Int, oszl: Int): Int =
            if (oszl <= 0) 1
            else if (db % (oszl * 2) == 0) (db / (oszl * 2)) else 1 + (db / (oszl * 2))
    }






    @Composable
    private fun lapozo(
    balra: Boolean,
    lathato: Boolean,
    szam: String,
    katt: () -> Unit,
) {
    val nyomva = remember { mutableStateOf(false) }
    // Keeps the latest callback without restarting the gesture block, which is keyed only on
    // lathato.
    val aktkatt: State<() -> Unit> = rememberUpdatedState(katt)
    Box(
        Modifier
            .size(50.dp)
            .pointerInput(lathato) {
                // Highlights while pressed and fires the click on release.
                awaitEachGesture {
                    // Reads events until no pointer is down, so one loop covers a whole press from
                    // first touch to release.
                    while (true) {
                        val esemeny = awaitPointerEvent()
                        val leut = esemeny.changes.any { it.pressed }
                        nyomva.value = lathato && leut
                        // Fires only when the pointer lifts while the button is visible, so a
                        // press that starts while hidden does nothing on release.
                        if (lathato && !leut) aktkatt.value.invoke()
                        if (!leut) break
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // When hidden, the box still takes its 50 dp and swallows touches but draws nothing.
        if (lathato) {
            Canvas(Modifier.fillMaxSize()) {
                // The triangle fills three quarters of the smaller side and is centred, e.g. a 50
                // by 50 box gives a 37.5 triangle inset 6.25 on each side.
                val sz = size.minDimension * 0.75f
                val szin = if (nyomva.value) Color(0xFFC03030) else Color(0xFF505050)
                val x0 = (size.width - sz) / 2
                val y0 = (size.height - sz) / 2
                val tri = Path().apply {
                    if (balra) {
                        moveTo(x0 + sz, y0); lineTo(x0, y0 + sz / 2); lineTo(x0 + sz, y0 + sz)
                    } else {
                        moveTo(x0, y0); lineTo(x0 + sz, y0 + sz / 2); lineTo(x0, y0 + sz)
                    }
                    close()
                }
                drawPath(tri, color = szin)
            }
            Text(szam, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
}
