/*
 * Reads the current page when invoked, not when constructed, so a page change in between is kept.
 */
package hu.ixsavan.ixsavan

// Teljes újratöltés az Asztal_timer_Tick-ből, az aktuális oldallal.
class AsztalTimerTickFullLoad(private val reader: kds) : () -> Unit{
    override fun invoke() {
        reader.fullbetolt(reader.aktoldale)
    }
}
