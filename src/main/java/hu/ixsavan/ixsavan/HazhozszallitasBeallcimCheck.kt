package hu.ixsavan.ixsavan

import androidx.compose.runtime.State

/**
 * Ha a lista végére értünk és a lista legalább 50 elemet tartalmaz,
 * a beallcim_vege() hívással töltjük a további címeket.
 */
internal class HazhozszallitasBeallcimCheck(
    private val hazhozszallitas: hazhozszallitas,
    private val avegen: State<Boolean>,
)  {
        /**
         * Suspends while beallcim_vege runs; nothing happens unless the list is scrolled to its
         * end.
         */
        suspend operator fun invoke() {
            if (avegen.value) {
                // Lists under 50 items are taken as fully loaded, so reaching the end loads
                // nothing more.
                if (hazhozszallitas.beallcimlista.size >= 50) { //legalább 50 elem van, a további címeket is betöltjük
                    hazhozszallitas.beallcim_vege()
                }
            }
        }
}
