/*
 * Puts the map's "hosszunev" value, converted by App.ekezetconvert, into oszlop2a only; oszlop2b
 * is left unset.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Row43(
	private val it: Map<String?, String?>
) : Function1<adminlisttype, Unit> {

	override fun invoke(ujsor: adminlisttype) {
		ujsor.oszlop2a = App.ekezetconvert(s(this.it, "hosszunev"))
	}
}
