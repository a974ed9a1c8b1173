/*
 * Drag handler that moves a table by the pointer delta, converted into map units, and clamps it
 * inside the map.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class AsztalrajzHuzas(
    private val asztal: asztal,
    private val arany: Float,
    private val suruseg: Float,
    private val terkep: asztalterkep,
) : Function2<PointerInputChange, Offset, Unit> {

    override fun invoke(valtozas: PointerInputChange, elmozdulas: Offset) {
        valtozas.consume()
        // Dividing by arany*suruseg undoes the drawing scale: a 20 px drag at scale 2 moves 10
        // units.
        var ujx = asztal.x + elmozdulas.x / (arany * suruseg)
        var ujy = asztal.y + elmozdulas.y / (arany * suruseg)
        if (ujx < 0) ujx = 0.0
        if (ujy < 0) ujy = 0.0
        // These clamps run after the zero clamps, so a table wider than the map ends at negative
        // x.
        if (asztal.w + ujx > terkep.terkepszel) ujx = terkep.terkepszel - asztal.w
        if (asztal.h + ujy > terkep.terkepmag) ujy = terkep.terkepmag - asztal.h
        asztal.x = ujx
        asztal.y = ujy
        asztal.kellment = 1
    }
}
