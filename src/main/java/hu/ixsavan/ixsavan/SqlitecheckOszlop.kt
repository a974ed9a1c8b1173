/*
 * Builds a column definition: name, type (tinyint forced for szemelyzet), then PRIMARY KEY or
 * NULL.
 */
package hu.ixsavan.ixsavan

import kotlin.Triple

internal object SqlitecheckOszlop : (Triple<String, String, Boolean>) -> CharSequence {
    override fun invoke(it: Triple<String, String, Boolean>) =
        it.first + " " + (if (it.first == "szemelyzet") "tinyint" else it.second) + (if (it.third) " PRIMARY KEY " else " NULL ")
}
