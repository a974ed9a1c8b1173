/*
 * Converts a simple HTML subset into three forms: Compose display text, plain text with
 * per-character styles, and printer output with ESC/POS codes, and can also rebuild HTML from the
 * plain form. Everything starts from bekezdesek, which splits the HTML into paragraphs of words,
 * each tagged with a param string. stilus turns that string into a size and bold, italic and
 * underline flags, and szovegbe and kepernyore build on it. htmlbe goes the other way, writing a
 * px size that bekezdesek divides back by 16. The object keeps no state between calls.
 */
package hu.ixsavan.ixsavan

import android.text.Html
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

// HTML-szöveg feldolgozása: képernyős megjelenítés, szerkesztés (szöveg + stílusok
// oda-vissza) és nyomtatás (ESC/POS vezérlőkódokkal).
object htmlszoveg {

    /** Kijelző számára: címke nélküli formázott string + igazítás (StringBuilder+SpanStyle). */
    fun kepernyore(html: String, igazitas: Int): Pair<AnnotatedString, TextAlign> {
        // szovegbe returns one style per character, newlines included, so index i in the text and
        // in the list always refer to the same character.
        val (szoveg, stilusok) = szovegbe(html)
        val bld = AnnotatedString.Builder(szoveg)
        for (i in szoveg.indices) {
            // A missing style entry falls back to the default szamlastilus instead of throwing.
            val st = stilusok.getOrElse(i) { szamlastilus() }
            bld.addStyle(
                SpanStyle(
                    fontSize = st.meret.sp,
                    fontWeight = if (st.b) FontWeight.Bold else FontWeight.Normal,
                    fontStyle = if (st.i) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (st.u) TextDecoration.Underline else null
                ), i, i + 1
            )
        }
        // Code 2 gives centre and 3 gives end alignment; any other value, including 0 or 1, aligns
        // to the start.
        val igazit = when (igazitas) {
            2 -> TextAlign.Center
            3 -> TextAlign.End
            else -> TextAlign.Start
        }
        return bld.toAnnotatedString() to igazit
    }

    // Nyitott HTML-címke a veremben; ures: még nem került bele tartalom.
    private class tag(val nev: String, val param: String) {
        /**
         * Set to false by any later text or child tag while this tag is open; bezar reads it to
         * keep a record of elements that had no content.
         */
        var ures = true
    }

    /**
     * HTML elemek (címkék és szövegek) feldarabolása paragrafusonként.
     * Visszatérés: bekezdés → szavak (szöveg + a nyitott címkék paraméterei).
     */
    fun bekezdesek(html: String): List<List<htmlszavak>> {
        val vissza = mutableListOf<MutableList<htmlszavak>>()
        val verem = ArrayList<tag>()

        // The active param is all open tags' params joined in order, e.g. stack p, b, font "2"
        // gives "b2".
        fun aktparam(): String = verem.joinToString("") { it.param }

        fun bezar(db: Int) {
            for (i in 0 until db) {
                val t = verem.removeAt(verem.size - 1)
                // An empty element such as <b></b> still leaves a zero-length word that carries
                // its param.
                if (t.ures) vissza.last().add(htmlszavak("", aktparam() + t.param))
            }
        }

        // Splits the input into whole tags and text runs; a '<' with no closing '>' falls outside
        // both patterns and is dropped.
        val regex = Regex("<[^>]*>|[^<]+")
        for (m in regex.findAll(html)) {
            val s = m.value
            when {
                s.startsWith("<") -> {
                    // Comments, doctypes and processing instructions produce nothing.
                    if (s.startsWith("<!") || s.startsWith("<?")) continue
                    val zaro = s.startsWith("</")
                    val mm = Regex("^</?\\s*([a-zA-Z0-9]+)").find(s) ?: continue
                    val nev = mm.groupValues[1].lowercase()
                    if (zaro) {
                        val hol = verem.indexOfLast { it.nev == nev }
                        // A closing tag closes its last matching open tag and every tag opened
                        // after it; a closing tag with no open match is ignored.
                        if (hol != -1) bezar(verem.size - hol)
                        continue
                    }
                    if (nev == "p") {
                        // A <p> closes every open tag, including an earlier unclosed <p>, and
                        // starts a new paragraph list.
                        if (verem.isNotEmpty()) bezar(verem.size)
                        vissza.add(mutableListOf())
                        verem.add(tag("p", ""))
                        continue
                    }
                    // The stack is only non-empty after some <p>, so text and tags before the
                    // first <p> are dropped, and vissza.last() always exists below.
                    if (verem.isNotEmpty()) {
                        var param = ""
                        when (nev) {
                            "b" -> param = nev
                            "i" -> param = nev
                            "u" -> param = nev
                            "font" -> {
                                val mm2 = Regex("size\\s*=\\s*\"?'?([0-9]+)").find(s)
                                // The px value is divided by 16 and rounded: size="32" gives 2,
                                // size="3" rounds to 0 and becomes 1, and a missing size is also
                                // 1.
                                param = (mm2?.groupValues?.get(1)?.toIntOrNull() ?: 1).let { px ->
                                    val szs = Math.rint(px / 16.0).toInt()
                                    if (szs < 1 || szs > 8) 1 else szs
                                }.toString()
                            }
                        }
                        val ujtag = tag(nev, param)
                        // Opening a child tag counts as content for every enclosing tag.
                        for (t in verem) t.ures = false
                        // Void or self-closed tags are not pushed; they leave a zero-length word
                        // carrying their own param.
                        if (s.endsWith("/>") || nev == "br" || nev == "img" || nev == "hr") {
                            vissza.last().add(htmlszavak("", aktparam() + param))
                        } else verem.add(ujtag)
                    }
                }
                else -> {
                    if (verem.isNotEmpty()) {
                        for (t in verem) t.ures = false
                        // Text gets entities decoded and the params of all open tags.
                        vissza.last().add(htmlszavak(htmldecode(s), aktparam()))
                    }
                }
            }
        }
        // Tags still open at the end of input are closed so that empty ones still leave their
        // word.
        if (verem.isNotEmpty()) bezar(verem.size)
        return vissza
    }

    // A paraméterből stílus: az első 2..8 közötti méretjelző számjegy adja a méretet
    // (16 * számjegy, alapból 16), a 'b', 'i', 'u' betűk a kiemeléseket.
    fun stilus(param: String): szamlastilus {
        // Only the first digit from 2 to 8 counts, so "13" gives 48; a param with only the digit 1
        // or no digit gives 16.
        val meret = (2..8).firstOrNull { param.indexOf(('0' + it)) != -1 }?.let { 16 * it } ?: 16
        return szamlastilus(
            meret,
            param.indexOf('b') != -1,
            param.indexOf('i') != -1,
            param.indexOf('u') != -1,
        )
    }

    /** Nem-formázott szöveg + karakterenkénti stílus, entitás-feloldással. */
    fun szovegbe(html: String): Pair<String, List<szamlastilus>> {
        val szoveg = StringBuilder()
        val stilusok = ArrayList<szamlastilus>()
        for ((k, p) in bekezdesek(html).withIndex()) {
            if (k > 0) {
                szoveg.append('\n')
                // The paragraph-separating newline gets the default style, keeping the style list
                // as long as the text.
                stilusok.add(szamlastilus())
            }
            for (sz in p) {
                val st = stilus(sz.param)
                szoveg.append(sz.szo)
                for (c in sz.szo) stilusok.add(st)
            }
        }
        return szoveg.toString() to stilusok
    }

    /**
     * Szöveg + karakterenkénti stílusok → egyszerű HTML. Az azonos stílusú szakaszok
     * egy-egy <font size>-blokkba kerülnek, benne a <b>, <i>, <u> címkékkel;
     * sortörésenként új bekezdés kezdődik.
     */
    fun htmlbe(szoveg: String, stilusok: List<szamlastilus>): String {
        val html = StringBuilder("<p>")
        var i = 0
        while (i < szoveg.length) {
            if (szoveg[i] == '\n') { html.append("</p><p>"); i++; continue }
            val st = stilusok.getOrElse(i) { szamlastilus() }
            var j = i
            // A run ends at a newline or at the first character whose style differs from the run's
            // first character.
            while (j < szoveg.length && szoveg[j] != '\n' && (stilusok.getOrElse(j) { szamlastilus() } == st)) j++
            html.append("<font size=\"${st.meret}\">")
            if (st.b) html.append("<b>")
            if (st.i) html.append("<i>")
            if (st.u) html.append("<u>")
            html.append(htmlencode(szoveg.substring(i, j)))
            if (st.u) html.append("</u>")
            if (st.i) html.append("</i>")
            if (st.b) html.append("</b>")
            html.append("</font>")
            i = j
        }
        html.append("</p>")
        var s = html.toString()
        // Removes the empty paragraph left by a trailing newline; the length check keeps a lone
        // "<p></p>" for empty text.
        if (s.length > 10 && s.endsWith("<p></p>")) s = s.substring(0, s.length - 7)
        return s
    }

    /** HTML-szöveg → nyomtatós sorok ESC/POS stílus- és méretkódokkal. */
    fun htmlfeldolgoz(htmlString: String, karakterszam: Int): String {
        return try {
            val meretkod = intArrayOf(0x0, 0x0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77)
            var vissza = ""
            for (p in bekezdesek(htmlString)) {
                val htmlsor = p.toMutableList()
                var sor = ""
                for (i in htmlsor.indices) {
                    // Nagyobb betűméretnél minden karakter után "~" helykitöltők kerülnek,
                    // hogy a darabolás a valós szélességgel számoljon; később törlődnek.
                    var szelesseg = ""
                    for (d in 2 until 9) {
                        // The highest size digit wins: digit 3 gives "~~", so "ab" becomes
                        // "a~~b~~", three columns per character.
                        if (htmlsor[i].param.indexOf(('0' + d)) != -1) szelesseg = "~".repeat(d - 1)
                    }
                    val szo = htmlsor[i].szo
                    val aktszo = StringBuilder()
                    for (j in szo.indices) {
                        if (j == 0) aktszo.append(szo[j]).append(szelesseg)
                        else if ((szo[j] == ' ' && szo[j - 1] != ' ') || szo[j] != ' ')
                            aktszo.append(szo[j]).append(szelesseg)
                    }
                    if (aktszo.isNotEmpty()) {
                        // Start and length are measured in the padded line, so the slicing below
                        // matches the padded text.
                        htmlsor[i] = htmlszavak(szo, htmlsor[i].param, sor.length, aktszo.length)
                        sor += aktszo
                    }
                }
                // Line splitting sees the tilde-padded text, so wide characters take up their real
                // width.
                val sor1 = konyhanyomtato.darabolas(sor, karakterszam).joinToString("\n")
                for (i in htmlsor.indices) {
                    val param = htmlsor[i].param
                    var chosszeg = 0
                    // ESC ! bit 3 (8) turns on emphasis and bit 7 (128) turns on underline; italic
                    // has no printer code here.
                    if (param.indexOf('b') != -1) chosszeg += 8
                    if (param.indexOf('u') != -1) chosszeg += 128
                    vissza += "\u001B!" + chosszeg.toChar()
                    for (d in 1 until 9) if (param.indexOf(('0' + d)) != -1)
                        // GS ! takes width and height multipliers in its nibbles: digit 2 gives
                        // 0x11 (double) and digit 3 gives 0x22 (triple).
                        vissza += "\u001D!" + meretkod[d].toChar()
                    // Both ends are clamped to sor1, so a word past its end yields an empty slice.
                    val kezd = htmlsor[i].kezd.coerceIn(0, sor1.length)
                    // The last non-empty word takes everything to the end of sor1.
                    vissza += if (i == htmlsor.indexOfLast { it.szo.isNotEmpty() }) sor1.substring(kezd)
                    else sor1.substring(kezd, (htmlsor[i].hossz + kezd).coerceAtMost(sor1.length))
                }
                // Styles are reset after each paragraph, and tildes are removed from all the
                // output built so far.
                if (sor1 != "") vissza = (vissza + "\u001B!\u0000\u001D!\u0000").replace("~", "") + "\n"
                else vissza += "\n"
            }
            vissza
        } catch (ex: Exception) {
            // Any exception is logged and the whole result becomes an empty string.
            globals.hiba(ex.message + " " + globals.stacktrace(ex))
            ""
        }
    }

    // Az NBSP–0xFF tartományú karakterek &#N; entitássá kódolódnak; az ő/Ő/ű/Ű
    // betűk helyett az õ/Õ/û/Û kódja kerül a kimenetbe.
    fun htmlencode(str: String): String {
        val sb = StringBuilder()
        for (c in str) when {
            c == '<' -> sb.append("&lt;")
            c == '>' -> sb.append("&gt;")
            c == '"' -> sb.append("&quot;")
            c == '&' -> sb.append("&amp;")
            c == '\'' -> sb.append("&#39;")
            // Latin-1 characters from NBSP to 0xFF become decimal entities, e.g. 'é' becomes
            // "&#233;".
            c in '\u00A0'..'\u00FF' -> sb.append("&#").append(c.code).append(";")
            else -> sb.append(c)
        }
        // ő, Ő, ű and Ű lie above 0xFF, so they pass the loop unchanged and are only replaced
        // here.
        return sb.toString().replace("ő", "&#245;").replace("Ő", "&#213;")
            .replace("ű", "&#251;").replace("Ű", "&#219;")
    }

    fun htmldecode(str: String): String {
        // Text without '&' is returned as-is.
        if (str.indexOf('&') == -1) return str
        return Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);").replace(str) { m ->
            val e = m.groupValues[1]
            // An invalid code point or a number too large to parse keeps the original entity text;
            // names not listed are resolved by Html.fromHtml, or left unchanged if that gives
            // nothing.
            try {
                when {
                    e.startsWith("#x") || e.startsWith("#X") ->
                        String(Character.toChars(Integer.parseInt(e.substring(2), 16)))
                    e.startsWith("#") -> String(Character.toChars(e.substring(1).toInt()))
                    e == "amp" -> "&"
                    e == "lt" -> "<"
                    e == "gt" -> ">"
                    e == "quot" -> "\""
                    e == "apos" -> "'"
                    e == "nbsp" -> "\u00A0"
                    else -> Html.fromHtml(m.value, 0).toString().ifEmpty { m.value }
                }
            } catch (ex: Exception) { m.value }
        }
    }
}
