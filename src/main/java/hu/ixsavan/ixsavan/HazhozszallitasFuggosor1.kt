/*
 * Measures a row's content at a fixed height and reports a layout of that same height, passing the
 * measured child on to HazhozszallitasFuggosor1Placement for positioning.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object HazhozszallitasFuggosor1 : Function3<MeasureScope, Measurable, Constraints, MeasureResult> {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Every row is fixed to 45dp height; the width follows the incoming constraints
        val height = with(scope) { 45.dp.roundToPx() }
        // Setting min and max height to the same value forces the child to exactly the row height,
        // while its width limits pass through unchanged; at density 2.0, 45dp rounds to 90px.
        val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
        return scope.layout(
            width = placeable.width,
            height = height,
            placementBlock = HazhozszallitasFuggosor1Placement(placeable),
        )
    }
}
