package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.allapot
import hu.ixsavan.ixsavan.vevokijelzo.alapborra
import hu.ixsavan.ixsavan.vevokijelzo.asztalnev
import hu.ixsavan.ixsavan.vevokijelzo.borraszazalek
import hu.ixsavan.ixsavan.vevokijelzo.kotelezo
import hu.ixsavan.ixsavan.vevokijelzo.mediaallapot
import hu.ixsavan.ixsavan.vevokijelzo.megerositve
import hu.ixsavan.ixsavan.vevokijelzo.osszeg
import hu.ixsavan.ixsavan.vevokijelzo.sorok
import hu.ixsavan.ixsavan.vevokijelzo.teszt
import hu.ixsavan.ixsavan.vevokijelzo.vevosor
import hu.ixsavan.ixsavan.vevokijelzo.vipnev

/**
 * Replaces the shown order with new lines, total, VIP name and table name.
 */
class FrissitLambda(private val ujsorok : List<vevosor>,private val ujosszeg : Double,
                    private val vip : String,private val asztal : String) : () -> Unit {
    override fun invoke() {
        if (teszt) return // Teszt közben nem frissítünk.
        // Megnézzük, hogy van-e érdemi változás a státuszhoz képest.
        if (sorok.toList() == ujsorok && osszeg == ujosszeg && vipnev == vip && asztalnev == asztal) return // Ha ugyanaz, mint az előző.
        val voltures = sorok.isEmpty() // Jegyezzük fel, hogy volt-e árúsor vagy pedig nem volt.
        sorok.clear() // A régi rendelés adatait eltávolítjuk.
        sorok.addAll(ujsorok) // Az új adatokat beállítjuk.
        osszeg = ujosszeg // Az új összeget beállítjuk.
        vipnev = vip // A VIP nevet állítjuk be.
        asztalnev = asztal // Az asztal nevét állítjuk be.
        // The tip and confirmation are reset only when an order starts from empty or becomes
        // empty, so edits to a running order keep the customer's choice.
        if (sorok.isEmpty() || voltures) {
            borraszazalek = alapborra()
            megerositve = !kotelezo()
        }
        // A new order ends a failed-payment screen, but states 1 and 2 remain.
        if (allapot == 3) allapot = 0 // A sikertelen fizetés jelzését megszüntetjük.
        mediaallapot() // Frissítjük a média állapotot.
    }
}
