/*
 * Click handler that reads the State on every call and runs whichever lambda it currently holds.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.State

class TeljeskepernyosablakBezarKattintas(private val aktbezar: State<() -> Unit>): () -> Unit { override fun invoke() = aktbezar.value() }
