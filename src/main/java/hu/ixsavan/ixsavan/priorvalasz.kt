/*
 * Parses a response string into a DOM, keeps its Response root and answers lookups along
 * child-element paths. Named properties read ErrorCode, Status and Data directly under the root.
 * receiptno tries two element names for the receipt number.
 */
package hu.ixsavan.ixsavan

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

// A Prior valasz XML celozott kinyeresere.
// Minden lekeres a dokumentum gyokerehez (Response) kepest egy gyerekutvonal,
// minden szinten az elso egyezo nevu gyerekelemet kovetve.
// Pelda: priorvalasz.feldolgoz(xml).ut("Data","Print")
class priorvalasz(val gyoker: Element?) {
    fun elem(vararg utvonal: String): Element? {
        // A null root or any missing step yields null rather than an exception.
        var e = gyoker ?: return null
        for (nev in utvonal) {
            val gy = e.childNodes
            var kov: Element? = null
            // Only direct Element children are compared, so text and comment nodes are skipped; an
            // empty path returns the root itself.
            for (i in 0 until gy.length) { val g = gy.item(i); if (g is Element && g.nodeName == nev) { kov = g; break } }
            e = kov ?: return null
        }
        return e
    }
    /**
     * textContent joins all descendant text, so ut("Data") returns the text of the whole Data
     * subtree.
     */
    fun ut(vararg utvonal: String): String? = elem(*utvonal)?.textContent
    val errorCode: String? get() = ut("ErrorCode")
    val status: String? get() = ut("Status")
    val data: String? get() = ut("Data")
    /**
     * Example: receiptno("Print") reads Response/Data/Print/ReceiptNo, and if that is absent,
     * Response/Data/Print/ReceiptNum.
     */
    fun receiptno(sor: String): String? = ut("Data", sor, "ReceiptNo") ?: ut("Data", sor, "ReceiptNum") // ReceiptNo hianyaban ReceiptNum

    companion object {
        @Throws(Exception::class)
        fun feldolgoz(content: String): priorvalasz {
            val f = DocumentBuilderFactory.newInstance()
            // kulso entitasok tiltasa, ahol a parser tamogatja
            runCatching { f.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { f.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            f.isExpandEntityReferences = false
            val doc = f.newDocumentBuilder().parse(InputSource(StringReader(content.trim().trimStart(*charArrayOf()))))
            val gyoker = doc.documentElement
            // Any other root element, or none at all, is rejected with an exception.
            if (gyoker == null || gyoker.nodeName != "Response")
                throw Exception("priorcash: hibás válasz (nincs Response)")
            return priorvalasz(gyoker)
        }
    }
}
