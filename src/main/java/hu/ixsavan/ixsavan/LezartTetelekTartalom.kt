/*
 * Renders each triple in hazhozszallitas.lezarttetelek through tetelsor3, passing its components
 * in order; an empty list renders nothing.
 */
package hu.ixsavan.ixsavan

internal class LezartTetelekTartalom(
    private val hazhozszallitas: hazhozszallitas
) : @androidx.compose.runtime.Composable (() -> Unit) {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        for (tt in hazhozszallitas.lezarttetelek) {
            hazhozszallitas.tetelsor3(
                tt.first,
                tt.second,
                tt.third
            )
        }
    }
}
