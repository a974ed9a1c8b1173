/*
 * One list row of ids, date, amount and text fields. datumm formats the date as yyyy.MM.dd HH:mm,
 * or gives "" when it is null, and szamla_vegosszeg rounds osszeg to App.alappenzkerek before
 * appending App.alappenznem.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.Math
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class szamlalistatype {
	var asztalrendelesid: Long = 0
	var datum: Date? = null
	var gepid: Long = 0
	var osszeg = 0.0
	var szamlakid: Long = 0
	var fizetve = ""
	var felutve = ""
	var asztalnev = ""

	val datumm
		get() = datum?.let { SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(it) } ?: ""

	val szamla_vegosszeg: String
		get() { return globals.szamformaz(Math.Round(this.osszeg, App.alappenzkerek)) + App.alappenznem
		}
}
