/*
 * Holds an id and a long name; the rate stays null until assigned.
 */
package hu.ixsavan.ixsavan

//Fizetőeszköz árfolyama
class arfolyamtype {
	var hosszunev: String = ""
	var fizetoeszkozid: Long = 0
	var arfolyam: Double? = null
}
