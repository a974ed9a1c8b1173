/*
 * Confirms the tip choice, turning the -1 value into 0 first when kotelezo() reports tipping as
 * mandatory.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.vevokijelzo.borraszazalek
import hu.ixsavan.ixsavan.vevokijelzo.kotelezo
import hu.ixsavan.ixsavan.vevokijelzo.megerositve

object MegerositLambda : () -> Unit {
    override fun invoke() {
        if (borraszazalek < 0 && kotelezo()) borraszazalek = 0 // Nem lehet -1 ha kötelező a borravaló!
        megerositve = true
    }
}
