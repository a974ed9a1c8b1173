package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.mediaallapot
import hu.ixsavan.ixsavan.vevokijelzo.mediamod
import hu.ixsavan.ixsavan.vevokijelzo.mediastop

object MediafrissitLambda : () -> Unit {
    override fun invoke() {
        // In mode 1 this does nothing, so video playback is never interrupted here.
        if (mediamod != 1) { mediastop(); mediamod = 0; mediaallapot() } // Ha nem videót játszunk, leállítjuk és alapállapotba tesszük.
    }
}
