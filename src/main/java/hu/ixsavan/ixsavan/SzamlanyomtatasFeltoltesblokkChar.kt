/*
 * Turns an integer character code into a one-character string, keeping only the value's low 16
 * bits.
 */
package hu.ixsavan.ixsavan

private object SzamlanyomtatasFeltoltesblokkChar : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence {
        return it.toChar().toString()
    }
}
