/*
 * Mutable holder for formatted document content: four optional styled texts, each paired with an
 * alignment, a title string, rows stored as string arrays, and lists of fizetendosor rows.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign

class szamlakeptype {
	var fejlec: Pair<AnnotatedString, TextAlign>? = null
	var fejlec2: Pair<AnnotatedString, TextAlign>? = null
	var lablec: Pair<AnnotatedString, TextAlign>? = null
	var szamlainfo: Pair<androidx.compose.ui.text.AnnotatedString, androidx.compose.ui.text.style.TextAlign>? = null

	var cim = ""

	val tetelek = ArrayList<Array<String>>()
	val afak = ArrayList<Array<String>>()
	val fizetendok = ArrayList<fizetendosor>()

	var fizetoeszkozok = ""
	val fizeto = ArrayList<fizetendosor>()
}
