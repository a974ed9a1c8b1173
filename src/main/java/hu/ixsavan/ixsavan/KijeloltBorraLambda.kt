/*
 * Stores the tip choice: when kijelolt is set and kotelezo() is false the percentage becomes -1,
 * otherwise p; either way megerositve is set.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.borraszazalek
import hu.ixsavan.ixsavan.vevokijelzo.kotelezo
import hu.ixsavan.ixsavan.vevokijelzo.megerositve

class KijeloltBorraLambda(private val kijelolt : Boolean,private val p : Int) : () -> Unit {
    override fun invoke() {
        borraszazalek = if (kijelolt && !kotelezo()) -1 else p
        megerositve = true
    }
}
