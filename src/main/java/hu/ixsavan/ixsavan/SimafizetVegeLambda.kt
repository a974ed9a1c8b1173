/*
 * True when a payment's arfolyam times osszeg is exactly zero, so either factor being zero makes
 * it true.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.fizetestype

internal object SimafizetVegeLambda : (fizetestype) -> Boolean {
    override fun invoke(it: fizetestype): Boolean = it.arfolyam * it.osszeg == 0.0
}
