/*
 * Gives an entry's cs as text, or an empty string when cs is null.
 */
package hu.ixsavan.ixsavan

internal object BovmodositokMentesModosstring2Lambda : (BovmodositokMentesBejegyzes) -> CharSequence {
    override fun invoke(it: BovmodositokMentesBejegyzes): CharSequence = it.cs?.toString() ?: ""
}
