/*
 * Shows one lazy-list row per id-name pair, marks a row when its id is in the shared selection
 * list, and toggles that id on click; only an addition updates the last-chosen id.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LenyiloTobbSorok(
    private val lista: List<Pair<Long, String>>,
    private val valasztott: SnapshotStateList<Long>,
    private val utolso: MutableState<Long>,
) : (LazyListScope) -> Unit {
    override fun invoke(it: LazyListScope) {
        // With null keys, rows are matched by index, but the remember below is keyed on id, so a
        // reused slot still toggles the correct id.
        it.items(lista.size, null, { null }, { index ->
            val (id, nev) = lista[index]
            val kijelolt = valasztott.contains(id)
            // Toggles the row's id in the selection; the last added id is remembered
            val kattintas = remember(valasztott, id, utolso) {
                {
                    if (valasztott.contains(id)) {
                        valasztott.remove(id)
                    } else {
                        valasztott.add(id)
                        utolso.value = id
                    }
                }
            }
            FruitGrid5sor(nev, kijelolt) { kattintas() }
        })
    }
}
