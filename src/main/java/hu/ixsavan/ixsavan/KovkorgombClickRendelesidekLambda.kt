/*
 * Turns a product grid row into the text of its rendelesid, using its toString form.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

internal object KovkorgombClickRendelesidekLambda : (termekgridtyp_alap) -> CharSequence {
    override fun invoke(it: termekgridtyp_alap): CharSequence = it.rendelesid.toString()
}
