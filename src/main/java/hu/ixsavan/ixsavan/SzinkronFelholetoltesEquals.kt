/*
 * Appends "=?" to the given string, so "id" becomes "id=?".
 */
package hu.ixsavan.ixsavan

object SzinkronFelholetoltesEquals : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "$it=?"
    }
}
