/*
 * Binds a szekszamkeres value so kesz can later be called without arguments.
 */
package hu.ixsavan.ixsavan

internal class SzekszamkeresMegnyitLambda(
    private val kesz: (szekszamkeres) -> Unit,
    private val s: szekszamkeres,
) : () -> Unit {
    override fun invoke() = kesz(s)
}
