package hu.ixsavan.ixsavan

/**
 * Turns an integer code into its single-character string, e.g. 65 gives "A".
 */
private object SzamlanyomtatasChar : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence {
        return it.toChar().toString()
    }
}
