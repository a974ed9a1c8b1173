package hu.ixsavan.ixsavan

import android.database.Cursor

class kds : FruitForm() {

    /**
     * Private, so only code inside kds can use it; for example " 3,5 " gives 3.5.
     */
    companion object {
        // Reads a text field and parses it as a number, accepting a comma as the decimal
        // separator; an empty or unparsable value gives 0.0.
        private fun KDSUZENETszam(cursor: Cursor, mezo: String): Double =
            adatbazis.mezo(cursor, mezo).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    }
}
