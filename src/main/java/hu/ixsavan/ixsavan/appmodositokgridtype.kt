/*
 * Plain mutable holder for one modifier row: id, name, type, quantity and two price totals.
 */
package hu.ixsavan.ixsavan

class appmodositokgridtype {
	var flag: Int = 0
	var modositoid: Long = 0L
	var modosito_nev: String = ""
	var modosito_teljesar_forditott_szerviz: Double = 0.0
	var modosito_teljesar_total: Double = 0.0
	var modosito_tipus: Int = 0
	var modosito_mennyiseg: Double = 0.0
}
