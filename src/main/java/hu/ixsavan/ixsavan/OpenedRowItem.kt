/*
 * Renders one open-bill row of a lazy list, highlighted when it is the selected one.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Megjegyzes: egy nyitott szamla sora a listaban.
class OpenedRowItem(
    private val lista: List<kaszinovendeg.nyitottkaszinotype>,
    private val outer: kaszinovendeg
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be inside lista's bounds, or the lookup throws.
        val sor = lista[index]
        // Highlighted when egyebinfos equals outer.utolsokijeloltuid; a click runs an
        // OpenedRowClick for this row.
        FruitGrid5sor(
            sor.nev,
            sor.egyebinfos == outer.utolsokijeloltuid,
            10, 5
        ) { OpenedRowClick(outer, sor)() }
    }
}
