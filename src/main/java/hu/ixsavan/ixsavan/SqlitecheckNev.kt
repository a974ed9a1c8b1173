/*
 * Yields only the column name from a (name, type, key) triple.
 */
package hu.ixsavan.ixsavan

import kotlin.Triple

internal object SqlitecheckNev : (Triple<String, String, Boolean>) -> CharSequence {
    override fun invoke(it: Triple<String, String, Boolean>) =
        it.first
}
