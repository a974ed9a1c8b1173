package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.fo
import hu.ixsavan.ixsavan.vevokijelzo.frissitkozvetlen
import hu.ixsavan.ixsavan.vevokijelzo.teszt
import hu.ixsavan.ixsavan.vevokijelzo.vevosor

object TesztmutatLambda : () -> Unit {
    override fun invoke() {
        // Cleared first because the update is skipped while teszt is set.
        teszt = false // Ha éppen teszt futna, megszüntetjük, hogy a mintaadatok bekerüljenek.
        frissitkozvetlen(listOf(
            vevosor(1.0,App.szava("Minta termék")+" 1","+ extra",2490.0),
            vevosor(2.0,App.szava("Minta termék")+" 2","",1800.0),
            vevosor(1.0,App.szava("Minta termék")+" 3","",1690.0)
        ),5980.0)
        teszt = true // Teszt közben a rendes frissítések nem írják felül a mintát.
        // Clearing teszt before emptying the sample lets that update through; a second run within
        // 8 seconds is cleared by the first timer.
        fo.postDelayed( { teszt = false; frissitkozvetlen(emptyList(),0.0) }, 8000L) // 8 másodperc múlva visszaállítjuk az üres állapotot.
    }
}
