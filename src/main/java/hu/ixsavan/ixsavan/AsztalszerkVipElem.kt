/*
 * Composable row for viplista entry i, marked selected when it equals vipkijelolt; clicking it
 * hands i to AsztalszerkVipKattintas.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AsztalszerkVipElem(
    private val terkep: asztalterkep,
    private val keresendo: String,
) {

    @Composable
    operator fun invoke(
        thisItems: LazyItemScope,
        i: Int,
    ) {
        val v = terkep.viplista[i]
        // keresendo is compared as given against the ekezetcsere'd, lowercased name, so it must
        // already be in that form.
        if (keresendo != "" && !globals.ekezetcsere(v.nev).lowercase().contains(keresendo))
            return
        FruitGrid5sor(v.nev, terkep.vipkijelolt == i) {
            AsztalszerkVipKattintas(terkep, i).invoke()
        }
    }
}
