/*
 * Click handler wrapper whose invoke passes the wrapped lambda to vedett.
 */
package hu.ixsavan.ixsavan

class VedettKattintas(private val katt: () -> Unit): () -> Unit { override fun invoke() { vedett(katt) } }
