package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.aktborravaloosszeg
import hu.ixsavan.ixsavan.vevokijelzo.allapot
import hu.ixsavan.ixsavan.vevokijelzo.allapotido
import hu.ixsavan.ixsavan.vevokijelzo.fizetesborravalo
import hu.ixsavan.ixsavan.vevokijelzo.fizetesosszeg
import hu.ixsavan.ixsavan.vevokijelzo.fo
import hu.ixsavan.ixsavan.vevokijelzo.hibauzenet
import hu.ixsavan.ixsavan.vevokijelzo.mediaallapot
import hu.ixsavan.ixsavan.vevokijelzo.osszeg

class StatusvaltozasLambda(private val tipus : Int,private val adatok : DoubleArray,
                           private val uzenet : String) : () -> Unit {
    override fun invoke() {
        // Type 1 is payment in progress, 2 success, 3 failure, and 0 the normal view.
        allapot = tipus
        if (tipus == 1) fizetesosszeg = if (adatok.size >= 1) adatok[0] else osszeg+aktborravaloosszeg // Ha nem adtunk meg összeget, akkor az alapértelmezett a rendelési összeg és az aktuális borravaló együtt.
        if (tipus == 2) {
            fizetesosszeg = if (adatok.size >= 1) adatok[0] else 0.0 // A visszaadott pénzforgalom adatokat elmentjük.
            fizetesborravalo = if (adatok.size >= 2) adatok[1] else 0.0
        }
        if (tipus == 3) hibauzenet = uzenet // Ha valami hiba volt a tranzakcióval, elmentjük.
        val ido = System.currentTimeMillis()
        // The timestamp lets the delayed reset below recognise whether a newer state change came
        // in meanwhile.
        allapotido = ido
        // A sikeres és a sikertelen állapot az időzítés lejártakor véget ér, ha közben nem változott.
        if (tipus == 2 || tipus == 3) fo.postDelayed(
            {
                // Reset only if no later status change happened, so an old timer never cancels a
                // new state.
                if (allapotido == ido) {
                    allapot = 0
                    mediaallapot()
                }
            }, (if (tipus == 2) 10_000L else 5_000L))
        mediaallapot() // Frissítjük a média állapotot.
    }
}
