/*
 * Accepts groups whose vendeg_id exceeds the shared IntRef's current value, which is read anew on
 * each call.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

// Azok a csoportok, amelyek vendeg_id-je nagyobb, mint az aktualis szekszam.
class szekszamkeresAktSzekszamSzuro(private val aktszekszam: Ref.IntRef) : (tulajdonsagcsoporttype) -> Boolean {
    override fun invoke(it: tulajdonsagcsoporttype) = it.vendeg_id > aktszekszam.element
}
