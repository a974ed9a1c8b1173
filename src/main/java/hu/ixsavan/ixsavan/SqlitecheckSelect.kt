/*
 * Gives each column's select expression; for szemelyzet, blank or missing text becomes NULL and
 * other text is cast to INTEGER.
 */
package hu.ixsavan.ixsavan

import kotlin.Triple

internal object SqlitecheckSelect : (Triple<String, String, Boolean>) -> CharSequence {
    override fun invoke(it: Triple<String, String, Boolean>): CharSequence =
        if (it.first == "szemelyzet") "CASE WHEN TRIM(IFNULL(szemelyzet, '')) = '' THEN NULL ELSE CAST(szemelyzet AS INTEGER) END" else it.first
}
