/*
 * Renders one pager page of setting controls as two equal-width, white, rounded columns side by
 * side. The nested list is indexed as page, then column, then item. Each item is checked with
 * outer.egyeblathato and is either drawn by outer.egyebkontrol or replaced by a blank of
 * outer.egysormag height, so hidden items keep their row slot and the two columns stay aligned.
 * invoke is called from a pager's page content with that page's index.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

//állandó értékek---------------------------------------------------------------------------------------------
private val padding = 10.dp

@OptIn(ExperimentalFoundationApi::class)
class EgyebpanelLapTartalom(private val belsoresz: Dp,
                            private val outer: beallitasok,
                            private val lapok: List<List<List<beallitasok.egyebtulajdonsagtype>>>
){
    //lapozó UI elemek hozzáadása-------------------------------------------------------------------------
    @Composable
    operator fun invoke(pagerScope: PagerScope, lap: Int) {
        //3 szintű lista lelr szóbatartja a problémámat, tehát szükségem van egy way2duplafor-ra
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(padding),
            verticalAlignment = Alignment.Top,
        ) {
            // Each page has exactly two columns, so a third inner list for a page would not be
            // drawn.
            for (o in 0 until 2){
                // weight(1f) splits the row width evenly between the two columns after the 10.dp
                // gap, and belsoresz sets only the top and bottom inner padding.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.White)
                        .padding(horizontal = padding, vertical = belsoresz),
                    verticalArrangement = Arrangement.spacedBy(outer.egyebkoz),
                    horizontalAlignment = Alignment.Start
                ) {
                    //biztonságos lekérés (ha hiányzik a lap vagy oldal)
                    val items = lapok.getOrNull(lap)?.getOrNull(o).orEmpty()
                    //ha 1 vagy több elem kell, a "for" ciklus megteszi (semmi gond), 0 esetén is csak lefut (semmi gond)
                    for (k in items) {
                        if(outer.egyeblathato(k)){
                            outer.egyebkontrol(k)
                        }
                        else{
                            // A blank of one row height keeps the later items at the same vertical
                            // position as when this item is visible.
                            Spacer(Modifier.height(outer.egysormag))
                        }
                    }
                }
            }
        }
    }
}
