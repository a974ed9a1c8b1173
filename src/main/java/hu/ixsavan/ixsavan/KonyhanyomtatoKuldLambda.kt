/*
 * Callback that passes its bytes and peldany to androidnyomtato.kuld, returning that result.
 */
package hu.ixsavan.ixsavan

internal class KonyhanyomtatoKuldLambda(private val parama: ByteArray, private val peldany: Int) : () -> Boolean {
    override fun invoke(): Boolean = androidnyomtato.kuld(parama, peldany)
}
