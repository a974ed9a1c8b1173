/*
 * Passes fullbetolt the page index read at call time.
 */
package hu.ixsavan.ixsavan

// Lezárás után az aktuális oldal újratöltése.
class LezarClickedReload(private val reader: kds) : () -> Unit{
    override fun invoke() {
        reader.fullbetolt(reader.aktoldale)
    }
}
