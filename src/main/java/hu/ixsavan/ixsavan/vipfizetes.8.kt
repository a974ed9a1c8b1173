package hu.ixsavan.ixsavan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Summary panel: label and value rows for the VIP balance, VIP limit, amount due,
// remainder and tip, then the payment list and the item delete button.
class vipfizetes {

    @Composable private fun osszegpanel() {
        Column(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .padding(10.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The VIP labels stay empty when there is no VIP value to show
            val sorok = listOf(
                Pair(if (vipegyenlegszoveg != "") App.szava("VIP egyenleg:") else "", vipegyenlegszoveg),
                Pair(if (viplimitszoveg != "") App.szava("VIP limit:") else "", viplimitszoveg),
                Pair(App.szava("Fizetendő:"), fizetendoszoveg),
                Pair(App.szava("Fennmaradó:"), fennmaradoszoveg),
                Pair(borravalocimke, borravaloszoveg)
            )
            // Each pair becomes one row, with the label to the left and the value to the right. An
            // empty label still takes up its row, so the five rows keep a fixed height.
            for ((cimke, ertek) in sorok) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                ) {
                    // The label gets weight 1.3 and the value gets 1, so the label takes about 57%
                    // of the row (1.3 / 2.3). For example, that is about 126 dp of the 220 dp left
                    // inside the 240 dp panel after its padding.
                    Text(
                        cimke,
                        modifier = Modifier.weight(1.3f),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        ertek,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Weight 1 lets the list fill the height left between the summary rows and the delete
            // button, and it scrolls when the payments do not fit.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),

            ) {
                // The list is copied to a snapshot here, so the rows are built from one fixed copy
                // even if fizeteslist changes while they are laid out.
                val items = fizeteslist.toList()

                // The index is ignored, and a row is highlighted by comparing gyuruid with
                // kijeloltsor. Matching goes by that id, not by the row's position in the list.
                itemsIndexed(items) { _, tetel ->
                    Row(
                        Modifier.Companion
                            .background(
                                if (tetel.gyuruid == kijeloltsor) Color(0xFF686868) else Color.Transparent
                            )
                            .padding(3.dp)
                            .height(28.dp)
                    ) {
                        Text(
                            tetel.idopont, fontSize = 14.sp,
                            modifier = Modifier.Companion
                                .weight(1f, fill = false),
                        )
                        // The item text is held to a single line with an ellipsis, so every row
                        // keeps its fixed height of 28 dp.
                        Text(
                            tetel.tetelertek, fontSize = 14.sp,
                            color = Color(0xFFFD39A),
                            modifier = Modifier.Companion
                                .weight(2f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            Penzformatum(tetel.fizetendo), fontSize = 14.sp,
                            modifier = Modifier.Companion
                                .weight(1f, fill = false),
                            textAlign = TextAlign.Right
                        )
                    }

                }

            }
            Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The button is enabled only while a row is selected (kijeloltsor is not -1) and
                // fut is false, so nagygomb_Click never runs without a selection.
                FeketeGomb(
                    App.szava("Tétel törlése"), kijeloltsor != -1 && !fut,
                    width = 180
                )
                {
                    nagygomb_Click()
                }
            }
        }
    }
}
