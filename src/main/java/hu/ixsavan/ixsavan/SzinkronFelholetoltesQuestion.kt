/*
 * Ignores its argument and always returns the one-character string "?".
 */
package hu.ixsavan.ixsavan

object SzinkronFelholetoltesQuestion : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "?"
    }
}
