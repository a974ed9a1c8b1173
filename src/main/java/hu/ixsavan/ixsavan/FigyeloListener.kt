package hu.ixsavan.ixsavan

import android.hardware.display.DisplayManager

// Kijelző megjelenésekor újracsatolunk, a használt kijelző eltávolításakor leállítjuk a vevő kijelzőt.
class FigyeloListener : DisplayManager.DisplayListener {
    override fun onDisplayAdded(id : Int) {
        // Reattach only when a foreground form exists; with none, nothing happens.
        FruitForm.elol?.let { vevokijelzo.csatol(it) }
    }
    override fun onDisplayChanged(id : Int) {
    }
    override fun onDisplayRemoved(id : Int) {
        // Stop only if the removed display is the one in use, via either the presentation or the
        // global display.
        if (vevokijelzo.presentation?.display?.displayId == id || vevokijelzo.globalis?.displayId == id)
            vevokijelzo.leallit()
    }
}
