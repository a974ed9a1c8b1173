/*
 * When a currency is set, this click action stores its button index as the extrabor's aktivgomb.
 */
package hu.ixsavan.ixsavan

internal class ExtraborRacsgombAction(private val penznem: fizetes.penznemtype?, private val extrabor: extrabor, private val gomb: Int) : Function0<Unit> {
	override fun invoke() {
		if (penznem != null) {
			this@ExtraborRacsgombAction.extrabor.aktivgomb = this@ExtraborRacsgombAction.gomb
		}
	}
}
