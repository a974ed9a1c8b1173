/*
 * Emits one FruitGrid5sor row per (id, text) pair into a lazy list.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private class FeketeGombListaElem(
    private val szurt: List<Pair<Long, String>>,
    private val kijelolt: MutableState<Long?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(szurt.size) { i ->
            val (id, szoveg) = szurt[i]
            // A row counts as selected when its id equals kijelolt, and clicking it stores that
            // id.
            FruitGrid5sor(szoveg, kijelolt.value == id, onklikkaction = { kijelolt.value = id })
        }
    }
}
