/*
 * Suspend callback taking a coroutine scope; it forwards uj to the reader's kdsasztalletrehoz.
 */
package hu.ixsavan.ixsavan

import kotlinx.coroutines.CoroutineScope

class FogridCreateTable(private val reader: kds, private val uj: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reader.kdsasztalletrehoz(uj)
    }
}
