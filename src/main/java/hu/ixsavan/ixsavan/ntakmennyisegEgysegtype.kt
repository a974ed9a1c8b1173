/*
 * Four string constants, each value matching its constant name.
 */
package hu.ixsavan.ixsavan

object ntakmennyisegEgysegtype {
    const val LITER: String = "LITER"
    const val KILOGRAMM: String = "KILOGRAMM"
    const val DARAB: String = "DARAB"
    const val EGYSEG: String = "EGYSEG"
}
