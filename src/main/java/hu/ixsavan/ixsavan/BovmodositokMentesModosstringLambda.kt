/*
 * Gives the text of an entry's id, which can never be null.
 */
package hu.ixsavan.ixsavan

internal object BovmodositokMentesModosstringLambda : (BovmodositokMentesBejegyzes) -> CharSequence {
    override fun invoke(it: BovmodositokMentesBejegyzes): CharSequence = it.id.toString()
}
