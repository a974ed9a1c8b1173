package hu.ixsavan.ixsavan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Closes the dropdown first, then reports the selection inside vedett.
 */
private class ZarasEsValasztas(
    private val nyitva: MutableState<Boolean>,
    private val valaszt: (List<Long>, Long) -> Unit,
    private val lista: List<Pair<Long, String>>,
    private val valasztott: SnapshotStateList<Long>,
    private val utolso: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // Closing happens before vedett runs, so the dropdown closes even if vedett does not call
        // valaszt.
        nyitva.value = false
        vedett {
            // Selected ids are passed in the order of the list, not of selection
            valaszt(lista.map { it.first }.filter(valasztott::contains), utolso.value)
        }
    }
}
