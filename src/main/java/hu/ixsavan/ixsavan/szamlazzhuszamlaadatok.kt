/*
 * Process-wide singleton of mutable fields, exposed as plain Java fields. torles() resets every
 * field except ira and fizetesiHataridoDatum, which keep their values.
 */
package hu.ixsavan.ixsavan

object szamlazzhuszamlaadatok {
	@JvmField var adoszam = ""
	@JvmField var csoport = ""
	@JvmField var nev = ""
	@JvmField var ira = ""
	@JvmField var varos = ""
	@JvmField var cim = ""
	@JvmField var email = ""
	@JvmField var eszamla = 0
	@JvmField var megjegyzes = ""
	@JvmField var fizetesiHataridoDatum = ""

	fun torles() {
		try {
			adoszam = ""
			csoport = ""
			nev = ""
			varos = ""
			cim = ""
			email = ""
			eszamla = 0
			megjegyzes = ""
		} catch (ex: Exception) { globals.hiba("${ex.message}${globals.stacktrace(ex)}") }
	}
}
