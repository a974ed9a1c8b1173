/*
 * Stores item triples and a height, and draws utolsotermeklista with them; invoke is composable,
 * so it can run only during composition.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.Composable

internal class UtolsoszamlastornoClickLambda3(
    private val tetelek: ArrayList<Triple<String, String, String>>,
    private val magassag: Int,
) {
    @Composable
    operator fun invoke() {
        utolsotermeklista(
            tetelek = tetelek,
            magassag = magassag,
        )
    }
}
