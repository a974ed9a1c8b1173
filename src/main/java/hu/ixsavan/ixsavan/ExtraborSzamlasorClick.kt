/*
 * Wraps a no-argument callback and forwards each call to it.
 */
package hu.ixsavan.ixsavan

internal class ExtraborSzamlasorClick(private val katt: Function0<Unit>) : Function0<Unit> {
	override fun invoke() {
		katt.invoke()
	}
}
