package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

class fizetes {

    @Composable
    private fun elvborcsuszka(modifier: Modifier) {
        val keretszinek = Color(0xFFFEF8E6)

        Box(
            modifier = modifier
                .clip(RoundedCornerShape(10.dp))
                .background(keretszinek)
                .padding(horizontal = 40.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // maxWidth here is already the width inside the 40.dp horizontal padding.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val szel = maxWidth
                val fogszel = 40.dp
                val palya = szel - fogszel
                // Five labels at steps 0..4 sit at fractions 0, 0.25, 0.5, 0.75 and 1 of the
                // track, so the last label's right edge meets the box's right edge. A tap sets
                // elvborszaz to i * 5, the same 0..20 scale the drag uses, not the printed
                // percent.
                for (i in 0 until 5) {
                    Box(
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .offset(x = (palya * (i / 4f)))
                            .size(fogszel, 40.dp)
                            .nemvillanokatt { elvborszaz = i * 5 },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${i * 5}%",
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                val density = LocalDensity.current
                // Pointer positions arrive in pixels, so the track and handle widths are converted
                // with the current density before szazalekbol uses them.
                val palyapx = with(density) { palya.toPx() }
                val fogpx = with(density) { fogszel.toPx() }

                // Maps a pointer x position on the track to a step between 0 and 20.
                fun szazalekbol(x: Float): Int =
                    (((x - fogpx / 2) / palyapx).coerceIn(0f, 1f) * 20f).roundToInt()

                Box(
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .fillMaxWidth()
                        .height(40.dp)
                        .pointerInput(palyapx) {
                            // Both gesture handlers are keyed on palyapx so they restart with
                            // fresh widths when the available width changes.
                            detectHorizontalDragGestures { change, _ ->
                                elvborszaz = szazalekbol(change.position.x)
                            }
                        }
                        .pointerInput(palyapx) {
                            detectTapGestures { offset ->
                                elvborszaz = szazalekbol(offset.x)
                            }
                        }
                ) {
                    // The stored value is a step from 0 to 20 (set by szazalekbol), so dividing by
                    // 20 gives the handle's fraction of the track; e.g. 10 gives 0.5 and places
                    // the handle at half of palya.
                    val other = (elvborszaz / 20f)
                    val bal = (palya * other)
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .height(14.dp)
                            .background(Color.White)
                            .border(1.dp, Color.DarkGray)
                    )
                    // The filled part extends half a handle width past bal so it ends under the
                    // handle's centre.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(bal + (fogszel / 2))
                            .height(14.dp)
                            .background(Color(0xFFFC9D38))
                    )
                    // The handle is offset by bal and is fogszel wide, so at step 20 its right
                    // edge lands exactly at maxWidth.
                    Box(
                        modifier = Modifier
                            .offset(x = bal)
                            .size(fogszel, 40.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFB86C1B))
                            .border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "$elvborszaz%",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
