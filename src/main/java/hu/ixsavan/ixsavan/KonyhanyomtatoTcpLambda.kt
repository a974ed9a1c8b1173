/*
 * Callback that passes its bytes, printer type and peldany to konyhanyomtato.tcpkuld, returning
 * that result.
 */
package hu.ixsavan.ixsavan

internal class KonyhanyomtatoTcpLambda(private val parama: ByteArray, private val p: konyhanyomtato.printertype, private val peldany: Int) :
    () -> Boolean {
    override fun invoke(): Boolean = konyhanyomtato.tcpkuld(parama, p, peldany)
}
