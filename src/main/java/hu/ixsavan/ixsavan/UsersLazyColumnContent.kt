/*
 * Fills a lazy column with one 53 dp row per entry of admin.jogoslista, indenting each row by the
 * entry's behuz value in dp. An entry with index -1 shows as bold localized text; any other entry
 * shows as a checkbox whose changes go to userCheckChange together with the row position.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class UsersLazyColumnContent(private val admin: admin): (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once here, so the item count and the lookups inside the item lambda use
        // this same reference.
        val jogoslista = admin.jogoslista
        // With a null key, items are identified by position, and every row shares one null content
        // type.
        lazyColumn.items(
            count = jogoslista.size,
            key = null,
            contentType = {
                null
            }
        ) {
            // it is the row position, used both to look up the entry and to tell userCheckChange
            // which row changed.
            val j = jogoslista[it]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(53.dp)
                    .padding(
                        start = j.behuz.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Entries without an index are group headers, the rest are toggleable rights
                if (j.index == -1) {
                    Text(
                        text = App.szava(j.nev),
                        modifier = Modifier
                            .weight(weight = 1f),
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .weight(weight = 1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        checkbox2(
                            szoveg = App.szava(j.nev),
                            ertek = (j.ertek == 1),
                            onValueChange = userCheckChange(admin, it)
                        )
                    }
                }
            }
        }
    }
}
