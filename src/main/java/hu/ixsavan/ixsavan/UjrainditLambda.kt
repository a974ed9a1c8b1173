package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.csatol
import hu.ixsavan.ixsavan.vevokijelzo.leallit

object UjrainditLambda : () -> Unit {
    override fun invoke() {
        // Stopping first means csatol starts from no existing presentation.
        leallit() // Az előző megjelenítéseket töröljük.
        FruitForm.elol?.let { csatol(it) } // ...és az aktuálisat megpróbáljuk újracsatolni.
    }
}
