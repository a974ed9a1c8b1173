/*
 * Builds invoice, reversal and taxpayer-lookup requests for the invoicing service as XML, posts
 * them as multipart form bodies, and turns the replies into saved files, printouts and status
 * values. adozo, szamlazzhustorno and alma each fill a tree of xmlelem nodes, which xmlszoveg
 * serialises, generate and multipart wrap, and post sends. Replies are read by valaszxml or by a
 * namespace-aware DOM parse. kiallitas runs alma in a retry loop behind a user dialog, and on
 * success passes the saved PDF to szamlanyomtatas, which rasterises its pages with pdfraszter and
 * raszter for the bill printer. The shared hiba field carries the last error text to that dialog;
 * adozo and alma clear it before each attempt.
 */
package hu.ixsavan.ixsavan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

object szamlazz {

    private const val debug = 0

    private const val eles_url    = ""
    private const val teszt_url   = ""

    // Az utolsó hibaüzenet
    @JvmField
    @Volatile
    var hiba: String = ""

    /**
     * Returns the stored setting for the key, or an empty string when the settings object is null
     * or has no such key, so every caller treats a missing setting as empty.
     */
    private fun getSetting(kulcs: String): String = App.beallitasok?.ertek(kulcs) ?: ""

    private fun formatNumber(x: Double): String =
        Math.ToString(x)

    /**
     * Rounds to the given number of decimals and passes the AwayFromZero mode to Math.Round; alma
     * uses it for every unit price, net, VAT and gross value it writes.
     */
    private fun kerek(x: Double, tizedes: Int): Double =
        Math.Round(x, tizedes, MidpointRounding.AwayFromZero)

    /**
     * Returns the first hossz characters, or the whole text when it is shorter; for example "[ERR]
     * bad key" with hossz 5 gives "[ERR]", which is how error replies are recognised.
     */
    private fun Subs(text: String, hossz: Int): String =
        if (text.length >= hossz) text.substring(0, hossz) else text

    /**
     * Creates the folder on first use; if creation throws, the error is only logged and the File
     * is still returned, so a later write into it fails instead.
     */
    fun mappa(): File {
        val dirr = File(App.context.filesDir, "")
        try {
            if (!dirr.exists()) {
                dirr.mkdirs()
            }
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return dirr
    }

    /**
     * The PDF name depends only on the order id; alma writes this same file and kiallitas reads it
     * back to print.
     */
    fun pdffajl(asztalrendelesid: Long): File = File(mappa(), "$asztalrendelesid.pdf")

    // ---------- Egyszerű belső XML építő ----------

    private class xmlelem(val nev: String, val szoveg: String? = null) {
        // Attributes are kept as a list in insertion order, so they are written in the order attr
        // was called and duplicates are not merged.
        val attributumok = ArrayList<Pair<String, String>>()
        val gyerekek = ArrayList<xmlelem>()

        // Returns this element, not a new one, so several attr calls can be chained on the same
        // element.
        fun attr(nev: String, ertek: String): xmlelem { attributumok.add(Pair(nev, ertek)); return this }

        // Returns the new child rather than this element, so a chain like
        // gyoker.elem("beallitasok").elem(...) nests the second element inside the first.
        fun elem(nev: String, szoveg: String? = null): xmlelem {
            val uj = xmlelem(nev, szoveg)
            gyerekek.add(uj)
            return uj
        }
    }

    /**
     * With attributum true, double quotes become &quot;, because kiir writes attribute values
     * inside double quotes; in element text they are left as they are.
     */
    private fun escape(s: String, attributum: Boolean): String {
        val sb = StringBuilder()
        for (ch in s) {
            when (ch) {
                '&' -> sb.append("")
                '<' -> sb.append("")
                '>' -> sb.append("")
                '"' -> if (attributum) sb.append("&quot;") else sb.append(ch)
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Writes one element recursively, indented by two spaces per level; for example an element a
     * with one child b holding text x prints as "<a>", then "  <b>x</b>" on a new line, then
     * "</a>", with CRLF line breaks.
     */
    private fun kiir(e: xmlelem, sb: StringBuilder, szint: Int) {
        val behuz = "  ".repeat(szint)
        sb.append(behuz).append('<').append(e.nev)
        for (a in e.attributumok) sb.append(' ').append(a.first).append("=\"").append(escape(a.second, true)).append('"')
        val szoveg = e.szoveg
        // Text takes priority: an element that has text is written on one line and any children it
        // also holds are never written.
        if (szoveg != null) {
            sb.append('>').append(escape(szoveg, false)).append("</").append(e.nev).append('>')
        } else if (e.gyerekek.isEmpty()) {
            sb.append(" />")
        } else {
            sb.append('>')
            // Each child goes on its own line one level deeper, and the closing tag returns to
            // this element's indentation.
            for (gy in e.gyerekek) { sb.append("\r\n"); kiir(gy, sb, szint + 1) }
            sb.append("\r\n").append(behuz).append("</").append(e.nev).append('>')
        }
    }

    /**
     * Puts the XML declaration with UTF-8 encoding in front of the tree; the callers later encode
     * the string with UTF-8 as well, so the declared and actual encodings match.
     */
    private fun xmlszoveg(gyoker: xmlelem): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n")
        kiir(gyoker, sb, 0)
        return sb.toString()
    }

    // ---------- Válasz-elemzés ----------

    // Értelmezi egy szamlazz.hu válasz (számla / agent) XML-jét, a mező-értékeket Map-be gyűjti.
    private fun valaszxml(content: String): Map<String, String>? {
        try {
            // A reply that does not start with '<' after leading whitespace, such as an "[ERR]"
            // line, is not parsed at all and gives null.
            if (!content.trimStart().startsWith("<")) return null
            val gyar = DocumentBuilderFactory.newInstance()
            // Disallows DOCTYPE declarations in the reply; if the parser does not support the
            // feature, the exception is swallowed and parsing continues without it.
            try { gyar.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) { }
            val doc = gyar.newDocumentBuilder().parse(InputSource(StringReader(content)))
            val m = HashMap<String, String>()
            val gyerekek = doc.documentElement.childNodes
            for (i in 0 until gyerekek.length) {
                val n = gyerekek.item(i)
                if (n.nodeType == Node.ELEMENT_NODE) {
                    // The factory is not namespace-aware here, so localName is normally null and
                    // the prefix is cut from nodeName; "xsd:sikeres" becomes "sikeres", and a name
                    // without a colon stays as it is.
                    val localName = n.localName ?: n.nodeName.substringAfter(':')
                    // Only direct children of the root are collected, with trimmed text; when a
                    // name repeats, the later element overwrites the earlier one in the map.
                    m[localName] = n.textContent.trim()
                }
            }
            return m
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return null
        }
    }

    // ---------- HTTP ----------

    private fun ticks(): String {
        // Derives a hex string from the current time in milliseconds multiplied by 10000 plus a
        // fixed offset, so each boundary built from it differs between calls made at least a
        // millisecond apart.
        val ticks = System.currentTimeMillis() * 10000L + 621355968000000000L
        return java.lang.Long.toHexString(ticks)
    }

    // A kérés elküldése, válasz beolvasása. A válasz bájtjai egy tömbben.
    private fun post(boundary: String, torzs: ByteArray): ByteArray {
        val kapcs = URL("").openConnection() as HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.doOutput = true
            kapcs.connectTimeout = 10000
            kapcs.readTimeout = 30000
            kapcs.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            kapcs.setRequestProperty("Connection", "Keep-Alive")
            // Fixed-length streaming requires the exact body size up front, which is why the whole
            // multipart body is built in memory before posting.
            kapcs.setFixedLengthStreamingMode(torzs.size)
            kapcs.outputStream.use { it.write(torzs) }
            // Status codes below 400 read the normal stream; for 400 and above the error stream is
            // read, falling back to the input stream when no error stream exists.
            val be = if (kapcs.responseCode < 400) kapcs.inputStream
                     else (kapcs.errorStream ?: kapcs.inputStream)
            return be.use { ReadFully(it) }
        } finally {
            kapcs.disconnect()
        }
    }

    // A multipart törzs: a "generate" rész után az XML fájl mezője, a lezáró boundary-val.
    private fun multipart(formitembytes: ByteArray, boundary: String, mezonev: String,
                          fajlnev: String, data: String): ByteArray {
        // The body is the generate part, then a separator line, the file part's headers, a blank
        // line, the XML text, and finally the closing boundary with two trailing dashes.
        val ms = ByteArrayOutputStream()
        ms.write(formitembytes)
        ms.write("\r\n--$boundary\r\n".toByteArray(Charsets.US_ASCII))
        val fejlec = "Content-Disposition: form-data; name=\"$mezonev\"; filename=\"$fajlnev\"\r\n" +
                    " Content-Type: application/octet-stream\r\n" + "\r\n"
        ms.write(fejlec.toByteArray(Charsets.UTF_8))
        ms.write(data.toByteArray(Charsets.UTF_8))
        ms.write("\r\n--$boundary--".toByteArray(Charsets.US_ASCII))
        return ms.toByteArray()
    }

    // A "generate" form-mező a boundary-val és a művelet szövegével (pl. Issue invoice).
    private fun generate(boundary: String, szoveg: String): ByteArray {
        // Begins with CRLF and the boundary line, so this part is the first one in the body that
        // multipart assembles; the action text follows the blank line after the header.
        val rove1 = "\r\n--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"generate\";\r\n\r\n" + szoveg
        return rove1.toByteArray(Charsets.UTF_8)
    }

    /**
     * Reads in 32 KiB chunks until read returns -1 at end of stream and collects everything into
     * one array; the stream is not closed here, post closes it through use.
     */
    fun ReadFully(stream: InputStream): ByteArray {
        val buffer = ByteArray(32768)
        val ms = ByteArrayOutputStream()
        while (true) {
            val read = stream.read(buffer, 0, buffer.size)
            if (read <= 0) break
            ms.write(buffer, 0, read)
        }
        return ms.toByteArray()
    }

    // ---------- Adószám-lekérdezés (számla_agent, taxpayer) ----------

    fun adozo(adoszam: String, kulcs: String = getSetting("szamlazzhu")): navcegadatok? {
        // hiba is cleared first, so after a null return it holds this call's reason and not an
        // earlier one.
        try {
            hiba = ""
            // Keeps the first eight digits of the input; for example "12345678-2-42" gives
            // "12345678", and input with fewer than eight digits returns null without any request.
            val torzsszam = adoszam.filter { it.isDigit() }.take(8)
            if (torzsszam.length != 8) { hiba = ""; return null }

            val gyoker = xmlelem("xmltaxpayer")
                .attr("", "")
                .attr("", "http://www.w3.org/2001/XMLSchema-instance")
                .attr("xsi:schemaLocation", "")
            // The key element is nested inside beallitasok, because elem returns the child it
            // creates.
            gyoker.elem("beallitasok").elem("", kulcs)
            gyoker.elem("", torzsszam)
            val data = xmlszoveg(gyoker)
            val boundary = "----------------------------" + ticks()
            // The taxpayer XML is sent as a file field named action-szamla_agent_taxpayer, with
            // "Query taxpayer" as the generate action.
            val alldata = multipart(generate(boundary, "Query taxpayer"), boundary, "action-szamla_agent_taxpayer", "taxpayer.xml", data)
            val content = String(post(boundary, alldata), Charsets.UTF_8)

            // A reply that begins with "[ERR]" or is not XML counts as an error; its first part,
            // without the "[ERR]" marker, becomes hiba.
            if (Subs(content, 5) == "[ERR]" || !content.trimStart().startsWith("<")) {
                hiba = content.split(*charArrayOf())[0].replace("[ERR]", "").trim()
                globals.hiba("" + hiba)
                return null
            }

            val gyar = DocumentBuilderFactory.newInstance()
            // This parse is namespace-aware, unlike valaszxml, so elso can match names in any
            // namespace with the "*" wildcard.
            gyar.isNamespaceAware = true
            try { gyar.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) { }
            val doc = gyar.newDocumentBuilder().parse(InputSource(StringReader(content)))
            val gy = doc.documentElement

            // Returns the trimmed text of the first descendant with this local name in any
            // namespace, or an empty string when there is none, so missing fields never throw.
            fun elso(szulo: Element, nev: String): String {
                val l = szulo.getElementsByTagNameNS("*", nev)
                return if (l.length > 0) l.item(0).textContent.trim() else ""
            }

            // A non-empty funcCode anywhere in the reply is treated as a service-side error, and
            // errorCode and message are joined into hiba.
            if (elso(gy, "funcCode") != "") {
                hiba = (elso(gy, "errorCode") + " " + elso(gy, "message")).trim()
                globals.hiba("" + hiba)
                return null
            }
            // Only a taxpayerValidity of exactly "true" continues; a missing value or any other
            // value returns null.
            if (elso(gy, "taxpayerValidity") != "true") { hiba = ""; return null }

            val rovid = elso(gy, "taxpayerShortName")
            // The short name is preferred and the full taxpayerName is used only when the short
            // name is missing.
            val nev = navadoszam.elsonagy(if (rovid != "") rovid else elso(gy, "taxpayerName"))

            var cim: Element? = null
            val cimek = gy.getElementsByTagNameNS("*", "taxpayerAddressItem")
            for (i in 0 until cimek.length) {
                val e = cimek.item(i) as Element
                // The first address item is kept unless a later item's taxpayerAddressType passes
                // this comparison; such an item replaces it and ends the search.
                if (cim == null || elso(e, "taxpayerAddressType") == "") {
                    cim = e
                    if (elso(e, "taxpayerAddressType") == "") break
                }
            }
            var ira = ""; var varos = ""; var utca = ""; var hazszam = ""
            if (cim != null) {
                ira = elso(cim, "postalCode")
                varos = navadoszam.elsonagy(elso(cim, "city"))
                val utcanev = elso(cim, "streetName")
                // Street, public place type and house number are filled only when a street name
                // exists; otherwise only the postal code and city are returned.
                if (utcanev != "") {
                    utca = navadoszam.elsonagy(utcanev)
                    val tipus = elso(cim, "publicPlaceCategory")
                    // The place category is lowercased and added after the street name, so a
                    // category "UTCA" ends the street text with " utca".
                    if (tipus != "") utca = "$utca ${tipus.lowercase()}"
                    hazszam = elso(cim, "number")
                }
            }
            return navcegadatok(nev, ira, varos, utca, hazszam)
        }
        catch (ex: Exception) {
            hiba = ex.message ?: ""
            globals.hiba(ex.message + globals.stacktrace(ex))
            return null
        }
    }

    // ---------- Sztornó ----------

    fun szamlazzhustorno(szamlasorszam_storno: String, datum: String): Int {
        // v stays 0 on every failure path, and only the success branch returns 1.
        var v = 0
        try {
            val gyoker = xmlelem("")
                .attr("", "")
                .attr("", "http://www.w3.org/2001/XMLSchema-instance")
                .attr("xsi:schemaLocation", "")
            val beallitasnode = gyoker.elem("beallitasok")
            beallitasnode.elem("", getSetting("szamlazzhu"))
            beallitasnode.elem("", "false")
            beallitasnode.elem("", "true")
            val fejlecnode = gyoker.elem("fejlec")
            fejlecnode.elem("", szamlasorszam_storno)
            fejlecnode.elem("keltDatum", datum)
            fejlecnode.elem("tipus", "SS")
            fejlecnode.elem("", "")
            val data = xmlszoveg(gyoker)

            // A számla XML fájl mentése:
            val dirr = mappa()
            // The saved XML file also acts as a guard: while a reversal file for this invoice
            // number exists, another reversal of the same number is refused.
            val finame = File(dirr, "${szamlasorszam_storno}_storno.xml")
            val finame2: File
            if (finame.exists()) {
                hiba = "Hiba, a számla file már létezik!"
                return v
            } else {
                finame.writeText(data, Charsets.UTF_8) // létrehozza és megírja
                // After checking if the file exists, send a post request via multipart using ready xml data
                val boundary = "----------------------------" + ticks()
                val formitembytes = generate(boundary, "Reverse invoice")
                val alldata = multipart(formitembytes, boundary, "", finame.absolutePath, data)
                // If posting throws, the XML file is deleted before rethrowing, so a retry is not
                // blocked by the guard; the outer catch then returns 0.
                val posted = try { post(boundary, alldata) } catch (ex: Exception) { finame.delete(); throw ex }
                val content = String(posted, Charsets.UTF_8)

                // Ha nem hibaüzenet jött vissza:
                if (Subs(content, 5) != "[ERR]") {
                    val szamlaszam = content.split(*charArrayOf())[1].replace("\r", "").replace("\n", "")
                    finame2 = File(dirr, "${szamlasorszam_storno}_storno.pdf")
                    // The raw reply bytes are saved under the .pdf name and then printed on the
                    // current window's printer if the file exists.
                    finame2.writeBytes(posted)
                    if (finame2.exists()) {
                        szamlanyomtatas(priorcash.getcurrentwindow(), finame2.absolutePath)
                    }
                    return 1
                } else {
                    // On an "[ERR]" reply, the reply is kept as a _response.txt file and the XML
                    // is deleted, so the same reversal can be sent again.
                    hiba = content.split(*charArrayOf())[0].replace("[ERR]", "")
                    val txt = File(dirr, "${szamlasorszam_storno}_response.txt")
                    txt.writeText(content, Charsets.UTF_8)
                    finame.delete()
                    return v
                }
            }
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return 0
        }
    }

    // ---------- Számla -----------

    // Az azonos pénznemű fizetéseket összevonja, kérésre a borravalóval együtt.
    private fun fizetesosszegzes(fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>?,
                                 kellborravalo: Boolean): List<fizetestype> {
        // Each result entry is a new fizetestype, so adding amounts never changes the caller's
        // payment objects.
        val vissza = ArrayList<fizetestype>()
        try {

            // Fizetési opciók összeadása

            fun hozzaad(f: fizetestype) {
                // Amounts with the same penznem are added together, and the exchange rate and
                // names of the first occurrence are kept; for example penznem 0 amount 1000,
                // penznem 5 amount 10, then penznem 0 amount 500 give penznem 0 amount 1500 and
                // penznem 5 amount 10.
                var megvan = false
                for (j in vissza.indices) {
                    if (f.penznem == vissza[j].penznem) {
                        megvan = true
                        vissza[j].osszeg += f.osszeg
                    }
                }
                if (!megvan) {
                    val ujfizetes = fizetestype()
                    ujfizetes.osszeg = f.osszeg
                    ujfizetes.penznem = f.penznem
                    ujfizetes.arfolyam = f.arfolyam
                    ujfizetes.hosszunev = f.hosszunev
                    ujfizetes.rovidnev = f.rovidnev
                    vissza.add(ujfizetes)
                }
            }
            for (f in fizetoeszkozok) hozzaad(f)
            // Tips are merged only when requested and present; they are added after the payments,
            // so they never change which currency comes first in the result.
            if (kellborravalo && borravalo != null && borravalo.isNotEmpty()) {
                for (f in borravalo) hozzaad(f)
            }
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return vissza
    }

    // Ékezetes betűk lecserélése ékezet nélküliekre
    private fun ekezettorles(str: String): String {
        // Maps each Hungarian accented vowel to its plain letter, upper and lower case alike; for
        // example "Futárdíj" becomes "Futardij". Other characters stay unchanged, and on any
        // exception the input is returned unchanged.
        try {
            val s1 = str.replace('á','a').replace('é','e').replace('ó','o').replace('ö','o')
                .replace('ő','o').replace('í','i').replace('ű','u').replace('ú','u')
                .replace('ü','u').replace('Á','A').replace('É','E').replace('Ó','O')
                .replace('Ö','O').replace('Ő','O').replace('Í','I').replace('Ű','U')
                .replace('Ú','U').replace('Ü','U')
            return s1
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return str
        }
    }

    // A számla XML összeállítása és beküldése, a PDF mentése
    fun alma(asztalrendelesid: Long, fizetgrid: termekgridtype_alap, vegosszeg: Double,
             fizetoeszkozok_alap: List<fizetestype>,
             borravalo: List<fizetestype>?, afalist: List<afabonttype>,
             futardij: Double, fizetesiHataridoDatum: String, PriorTran: String): szamlazzalmavalasz {

        // ujPriorTran starts as the incoming code and changes only once the service reports
        // success, so the catch below can return the newer code.
        var ujPriorTran = PriorTran   // a függvény eleji transzakciókód
        try {
            // Fizetési eszközök összegzése
            val fizetoeszkozok = fizetesosszegzes(fizetoeszkozok_alap, borravalo,
                    getSetting("borravaloqr") == "1")
            // hiba is cleared before building the request, so a failed call leaves only this
            // attempt's message in it.
            hiba = ""
            val gyoker = xmlelem("").attr("", "")
                .attr("", "http://www.w3.org/2001/XMLSchema-instance")
            val beallitasnode = gyoker.elem("beallitasok")
            beallitasnode.elem("", getSetting("szamlazzhu"))
            // The two flag elements under beallitasok are written in opposite orders depending on
            // whether an e-invoice is requested.
            if (szamlazzhuszamlaadatok.eszamla == 1) {
                beallitasnode.elem("", "true")
                beallitasnode.elem("", "false")
            } else {
                beallitasnode.elem("", "false")
                beallitasnode.elem("", "true")
            }
            // Asks for version 2 replies, which are the XML form that valaszxml parses into a map.
            beallitasnode.elem("valaszVerzio", "2")

            val fejlecnode = gyoker.elem("fejlec")
            // The issue date and fulfilment date are both the date part of globals.curtime with
            // dots replaced by dashes.
            val datu = globals.curtime().split(*charArrayOf())[0].replace(".", "-")
            fejlecnode.elem("keltDatum", datu)
            fejlecnode.elem("teljesitesDatum", datu)

            // Az első fizetőeszköz pénznemének fizetési módja (adoparos2, leadoba)
            var adoparos = ""
            var leadoba = 0
            // Everything below reads index 0, so an empty payment list throws here and the outer
            // catch returns result 0; penznem 0 and 1 skip the database lookup.
            if (fizetoeszkozok[0].penznem != 0L && fizetoeszkozok[0].penznem != 1L) {
                val DB2 = adatbazis.kapcsolat()
                adatbazis.ExecuteReader(DB2, "SELECT adoparos2, leadoba FROM fizetoeszkoz WHERE fizetoeszkozid = ?", fizetoeszkozok[0].penznem).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        adoparos = adatbazis.mezo(sqlr2, "adoparos2")
                        // leadoba is parsed as a double and then truncated, so "1.0" gives 1; an
                        // empty or non-numeric value gives 0.
                        leadoba = adatbazis.mezo(sqlr2, "leadoba").trim().toDoubleOrNull()?.toInt() ?: 0
                    }
                }
            }

            // Átutalásnál a kapott fizetési határidő kerül a számlára
            val s = adoparos.lowercase()
            // Only payment by transfer uses the due date passed by the caller; all other payment
            // modes get the issue date as due date.
            fejlecnode.elem("fizetesiHataridoDatum", if (s == "atutalas") fizetesiHataridoDatum else datu)
            // Payment mode chosen from the first payment: penznem 1 gives "bankkártya"; without
            // adoparos2, a non-zero leadoba also gives "bankkártya"; otherwise the stored
            // adoparos2 text is used as it is.
            val fizmod = when {
                fizetoeszkozok[0].penznem == 0L -> ""
                fizetoeszkozok[0].penznem == 1L -> "bankkártya"
                adoparos == "" -> if (leadoba != 0) "bankkártya" else ""
                adoparos.lowercase() == "atutalas" -> ""
                else -> adoparos
            }
            fejlecnode.elem("fizmod", fizmod)
            fejlecnode.elem("penznem", "")
            fejlecnode.elem("", "")
            if (szamlazzhuszamlaadatok.megjegyzes != "") {
                fejlecnode.elem("megjegyzes", szamlazzhuszamlaadatok.megjegyzes)
            }

            // Rendelésszám: év/étteremazonosító/asztalrendelés
            val etteremid: Int
            // Both branches require a setting that splits into exactly three parts and use its
            // trimmed third part as the restaurant id; a non-integer part throws and ends in
            // result 0 through the catch.
            if (getSetting("serverip") == "pos.example") {
                val adatbazisnev = getSetting("adatbazis").split(*charArrayOf())
                if (adatbazisnev.size != 3) return szamlazzalmavalasz(0, PriorTran)
                etteremid = adatbazisnev[2].trim().toInt()
            }
            else {
                if (App.beallitasok?.containsKey("") != true) return szamlazzalmavalasz(0, PriorTran)
                val adatbazisnev = getSetting("").split(*charArrayOf())
                if (adatbazisnev.size != 3) return szamlazzalmavalasz(0, PriorTran)
                etteremid = adatbazisnev[2].trim().toInt()
            }
            // The order number reads year/restaurant id/order id; for example restaurant id 12 and
            // order 345 give the current year followed by "/12/345".
            val ev = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
            fejlecnode.elem("rendelesSzam", "$ev/$etteremid/$asztalrendelesid")
            if (getSetting("") != "") {
                fejlecnode.elem("", getSetting(""))
            }
            // A transfer invoice is marked unpaid with "0"; every other payment mode is marked
            // paid with "1".
            fejlecnode.elem("fizetve", if (adoparos.lowercase() == "atutalas") "0" else "1")
            fejlecnode.elem("", if (szamlazzhuszamlaadatok.eszamla == 1) "" else "")
            val eladonode = gyoker.elem("elado")
            if (adoparos.lowercase() == "atutalas" && getSetting("") != "") {
                eladonode.elem("", getSetting(""))
            }
            val vevonode = gyoker.elem("vevo")
            vevonode.elem("", szamlazzhuszamlaadatok.nev)
            vevonode.elem("", szamlazzhuszamlaadatok.ira)
            vevonode.elem("telepules", szamlazzhuszamlaadatok.varos)
            vevonode.elem("", szamlazzhuszamlaadatok.cim)
            vevonode.elem("email", szamlazzhuszamlaadatok.email)
            vevonode.elem("sendEmail", "true")
            vevonode.elem("adoszam", szamlazzhuszamlaadatok.adoszam)
            if (szamlazzhuszamlaadatok.csoport != "") {
                vevonode.elem("csoportazonosito", szamlazzhuszamlaadatok.csoport)
            }
            gyoker.elem("fuvarlevel")
            val teteleknode = gyoker.elem("tetelek")

            // A tételek a beállítástól függően ÁFA-bontásonként vagy termékenként készülnek

            if (getSetting("") == "1") { // ÁFA-bontásonként egy tétel
                for (afa in afalist) {
                    // Service fee rows are left out here because the service fee loop below adds
                    // them; rows with zero gross are skipped.
                    if (afa.szervizdije == 0 && afa.brutto != 0.0) {
                        if (afa.afanev == null || afa.afanev == "") {
                            if (afa.afaid == 0L) {
                                // The afalist entries themselves get their name and net value
                                // filled in, so a retry from kiallitas finds them already set and
                                // skips the lookup.
                                afa.afanev = formatNumber(afa.afa_ertek)
                            }
                            else {
                                val DB2 = adatbazis.kapcsolat()
                                adatbazis.ExecuteReader(DB2,
                                    "SELECT afa_nev FROM afa WHERE afaid = ?", afa.afaid).use { sqlr2 ->
                                    while (sqlr2.moveToNext()) {
                                        afa.afanev = App.ekezetconvert(adatbazis.mezo(sqlr2, "afa_nev"))
                                    }
                                }
                            }
                        }
                        if (afa.netto == 0.0) {
                            // A missing net value is derived from the gross value; for example
                            // gross 1270 at 27 percent gives 1270 / 1.27 = 1000, rounded to
                            // App.alappenzkerek decimals.
                            afa.netto = kerek(afa.brutto / (1 + (afa.afa_ertek / 100)), App.alappenzkerek)
                        }
                        almaTetel(teteleknode, afa.afanev, "1", "", formatNumber(afa.netto),
                            formatNumber(afa.afa_ertek), formatNumber(afa.netto),
                            formatNumber(afa.brutto - afa.netto), formatNumber(afa.brutto))
                    }
                }
            }
            else {
                // Normal items become one invoice line each; for a menu, only the main row
                // produces lines, one for each of its components.
                for (i in fizetgrid.termekek.indices) {
                    val t = fizetgrid.termekek[i]
                    if (t.menu_id == null) { // nem menütétel
                        if (t.termekarmod != 0.0) {
                            // Worked example: unit price 1270 at 27 percent VAT and quantity 2
                            // give a net unit price of 1000, gross 2540, net 2000 and VAT 540;
                            // rows with zero price are skipped.
                            val nettoegysegar = kerek(t.termekarmod / (1 + (t.afa_ertek / 100)), 5)
                            val brutto = kerek(t.termekarmod * t.termekdarab, 0)
                            val netto = kerek(nettoegysegar * t.termekdarab, 0)
                            almaTetel(teteleknode, t.termeknev, formatNumber(t.termekdarab),
                                t.kiszerelesnev, formatNumber(nettoegysegar), formatNumber(t.afa_ertek),
                                formatNumber(netto), formatNumber(brutto - netto), formatNumber(brutto))
                        }
                    }
                    else {
                        // Only the main menu row, whose menu_id equals its own rendelesid, splits
                        // the menu price; component rows skip here and are handled through their
                        // main row.
                        if (t.menu_id == null || t.menu_id != t.rendelesid) continue // Ha nem fő menütétel
                        val menuar = kerek(t.termekarmod, 2)
                        var menuartotal = 0.0
                        var utolsomenutetel = -1
                        var menudarab = 0
                        // First pass: adds up the component list prices, rounded to 2 decimals,
                        // counts the components and remembers the last one, which later absorbs
                        // the rounding remainder.
                        for (j in fizetgrid.termekek.indices) {
                            if (fizetgrid.termekek[j].menu_id == t.menu_id && i != j) {
                                menuartotal += kerek(fizetgrid.termekek[j].termekarmod, 2)
                                menudarab++
                                utolsomenutetel = j
                            }
                        }
                        // The menu price is shared out in proportion to the component list prices,
                        // with each share rounded to a whole number; for example menu 1000 with
                        // components 500, 700 and 300 gives 333, 467 and the remainder 200, which
                        // adds up to exactly 1000.
                        if (menudarab > 0) {
                            var menueddig = 0.0
                            for (j in fizetgrid.termekek.indices) {
                                val mt: termekgridtyp_alap = fizetgrid.termekek[j]
                                if (mt.menu_id == t.menu_id && i != j) {
                                    var aktmenutetelaranyosar: Double
                                    if (j == utolsomenutetel) {
                                        aktmenutetelaranyosar = menuar - menueddig
                                    } else {
                                        // When all component prices are zero, the menu price is
                                        // split evenly by the number of components instead of
                                        // proportionally.
                                        aktmenutetelaranyosar = if (menuartotal == 0.0) {
                                            menuar / menudarab
                                        } else {
                                            kerek(mt.termekarmod, 2) * menuar / menuartotal
                                        }
                                    }
                                    aktmenutetelaranyosar = kerek(aktmenutetelaranyosar, 0) // egészre kerekít
                                    menueddig += aktmenutetelaranyosar
                                    // Components whose share rounds to 0 or below get no invoice
                                    // line, but their share still counts in menueddig.
                                    if (aktmenutetelaranyosar > 0) {
                                        // Worked example: a share of 467 at 27 percent gives a net
                                        // unit price of 367.72; gross and net use the main menu
                                        // row's quantity, because the menu is ordered as a whole.
                                        val nettoegysegar = kerek(aktmenutetelaranyosar / (1 + (mt.afa_ertek / 100)), 2)
                                        val brutto = kerek(t.termekdarab * aktmenutetelaranyosar, 0)
                                        val netto = kerek(nettoegysegar * t.termekdarab, 0)
                                        almaTetel(teteleknode, mt.termeknev, formatNumber(t.termekdarab),
                                            mt.kiszerelesnev, formatNumber(nettoegysegar),
                                            formatNumber(mt.afa_ertek), formatNumber(netto),
                                            formatNumber(brutto - netto), formatNumber(brutto))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Szervizdíj:
            for (afa in afalist) {
                // Service fee rows are added in both item modes; net is rounded to a whole number,
                // for example gross 500 at 27 percent gives net 394 and VAT 106.
                if (afa.szervizdije == 1) {
                    val nettoegysegar = kerek(afa.brutto / (1 + (afa.afa_ertek / 100)), 0)
                    almaTetel(teteleknode, getSetting("szernev"), "1", "", formatNumber(nettoegysegar),
                        formatNumber(afa.afa_ertek), formatNumber(nettoegysegar),
                        formatNumber(kerek(afa.brutto, 0) - kerek(nettoegysegar, 0)), formatNumber(kerek(afa.brutto, 0)))
                }
            }

            // Futárdíj:
            if (futardij != 0.0) {
                // The courier fee name comes from the setting with accents removed, or "Futardij"
                // when the setting is empty.
                val megnevezes = if (getSetting("futardijmegnevezes") != "") {
                    ekezettorles(getSetting("futardijmegnevezes"))
                } else {
                    "Futardij"
                }
                // The courier fee always uses a fixed 27 percent rate; for example 990 gives net
                // 780 (779.53 rounded), VAT 210 and gross 990.
                val nettoegysegar = kerek(futardij / 1.27, 0)
                almaTetel(teteleknode, megnevezes, "1", "", formatNumber(nettoegysegar), "27",
                    formatNumber(nettoegysegar), formatNumber(kerek(futardij, 0) - kerek(nettoegysegar, 0)),
                    formatNumber(kerek(futardij, 0)))
            }

            // Borravaló, 0-s ÁFA-kulccsal:
            if (getSetting("borravaloqr") == "1" && borravalo != null && borravalo.isNotEmpty()) {
                // The tip is summed in the base currency as amount times exchange rate; for
                // example 5 at rate 400 plus 1000 at rate 1 gives 3000, written as one line with a
                // 0 rate and zero VAT.
                var borravalooszeg = 0.0
                for (f in borravalo) {
                    borravalooszeg += f.osszeg * f.arfolyam
                }

                borravalooszeg = Math.Round(borravalooszeg, 0)
                almaTetel(teteleknode, App.szava("Borravaló"), "1", "", formatNumber(borravalooszeg),
                    "0", formatNumber(borravalooszeg), "0", formatNumber(kerek(borravalooszeg, 0)))
            }
            val data = xmlszoveg(gyoker)

            // A számla XML fájl mentése:
            val dirr = mappa()
            // The XML file doubles as a guard against issuing a second invoice for the same order:
            // it is deleted only on failure, so after a success any further call for this order id
            // is refused.
            val finame = File(dirr, "$asztalrendelesid.xml")
            if (finame.exists()) {
                hiba = "Hiba, a számla file már létezik!"
                return szamlazzalmavalasz(0, PriorTran)
            }
            finame.writeText(data, Charsets.UTF_8) // létrehozza és megírja
            // After checking if the file exists, send a post request via multipart using ready xml data
            val boundary = "----------------------------" + ticks()
            val formitembytes = generate(boundary, "Issue invoice")
            val alldata = multipart(formitembytes, boundary, "action-xmlagentxmlfile", finame.absolutePath, data)
            // A failed post deletes the XML so the order can be invoiced again, then rethrows into
            // the outer catch, which returns 0.
            val posted = try { post(boundary, alldata) } catch (ex: Exception) { finame.delete(); throw ex }
            val content = String(posted, Charsets.UTF_8)
            val valasz = valaszxml(content)
            // Success needs all three: no "[ERR]" prefix, a parsable XML reply, and its sikeres
            // field equal to "true".
            if (Subs(content, 5) != "[ERR]" && valasz != null && valasz["sikeres"] == "true") {
                val szamlasorszam = valasz[""] ?: ""
                ujPriorTran = "" + szamlasorszam

                // Nem eszamla
                if (szamlazzhuszamlaadatok.eszamla == 0) {
                    // When the invoice was created but the reply has no PDF, 0 is returned
                    // together with the updated ujPriorTran, which kiallitas passes into the next
                    // attempt.
                    val pdf = valasz["pdf"] ?: ""
                    if (pdf == "") {
                        hiba = "A számla elkészült ($szamlasorszam), de a PDF nem érkezett meg."
                        return szamlazzalmavalasz(0, ujPriorTran)
                    }
                    val file = File(dirr, "$asztalrendelesid.pdf")
                    // The PDF arrives Base64-encoded inside the XML reply and is decoded with the
                    // default flags before being saved as the order's .pdf file.
                    val bs = android.util.Base64.decode(pdf, android.util.Base64.DEFAULT)
                    file.writeBytes(bs)
                }
                return szamlazzalmavalasz(1, ujPriorTran)
            } else {
                // Error text priority: the first line of an "[ERR]" reply, then hibakod and
                // hibauzenet from the XML, and otherwise a fixed "unknown reply" message.
                hiba = if (Subs(content, 5) == "[ERR]") {
                    content.split('\r')[0].replace("[ERR]", "")
                } else {
                    if (valasz != null) {
                        ((valasz["hibakod"] ?: "") + " " + (valasz["hibauzenet"] ?: "")).trim()
                    } else "Ismeretlen válasz"
                }

                // The raw reply is kept as a .txt file for later inspection, and the XML is
                // deleted so the guard above lets a retry send the invoice again.
                val txt = File(dirr, "$asztalrendelesid.txt")
                txt.writeText(content, Charsets.UTF_8) // létrehozza és megírja
                finame.delete()
                return szamlazzalmavalasz(0, PriorTran)
            }
        }
        catch (ex: Exception) {
            // Unexpected exceptions return 0 but keep any transaction code already received, so a
            // retry can still build on it.
            globals.hiba(ex.message + globals.stacktrace(ex))
            return szamlazzalmavalasz(0, ujPriorTran)
        }
    }

    /**
     * Appends one tetel element with its fields in the fixed order of the calls below; a null name
     * or unit is written as an empty element.
     */
    private fun almaTetel(teteleknode: xmlelem, megnevezes: String?, mennyiseg: String, mennyisegiEgyseg: String?,
                  nettoEgysegar: String, afakulcs: String, nettoErtek: String, afaErtek: String, bruttoErtek: String) {
        val tetelnode = teteleknode.elem("tetel")
        tetelnode.elem("megnevezes", megnevezes ?: "")
        tetelnode.elem("mennyiseg", mennyiseg)
        tetelnode.elem("mennyisegiEgyseg", mennyisegiEgyseg ?: "")
        tetelnode.elem("nettoEgysegar", nettoEgysegar)
        tetelnode.elem("afakulcs", afakulcs)
        tetelnode.elem("nettoErtek", nettoErtek)
        tetelnode.elem("afaErtek", afaErtek)
        tetelnode.elem("bruttoErtek", bruttoErtek)
    }

    // Minden megadott pénznem fizetési módja átutalás-e?
    fun atutalase(penznemek: List<Long>): Boolean {
        // Returns false as soon as any row found has an adoparos2 other than "atutalas", compared
        // in lowercase; ids without a row are ignored, so an empty list gives true, and so does
        // any exception.
        try {
            val DB2 = adatbazis.kapcsolat()
            for (p in penznemek) {
                val c = adatbazis.ExecuteReader(DB2, "SELECT adoparos2 FROM fizetoeszkoz WHERE fizetoeszkozid = ?", p)
                c.use {
                    while (it.moveToNext()) {
                        val s = adatbazis.mezo(it, "adoparos2").lowercase()
                        if (s != "atutalas") return false
                    }
                }
            }
            return true
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            return true
        }
    }

    // Szamlazz.hu integrálva, számlát kell állítani?
    fun kell(): Boolean =
        (getSetting("szamlazzhu") != "" &&
                (szamlazzhuszamlaadatok.adoszam != "" || szamlazzhuszamlaadatok.nev != ""))

    // Számla kiállítás, amíg a felhasználó az újrapróbálást választja
    fun kiallitas(ablak: android.app.Activity?, asztalrendelesid: Long,
                  fizetgrid: termekgridtype_alap, vegosszeg: Double,
                  fizetoeszkozok: List<fizetestype>, borravalo: List<fizetestype>?,
                  afalist: List<afabonttype>, futardij: Double, PriorTran: String): szamlazzalmavalasz {

        // tran carries the transaction code from one attempt to the next, so a retry after a
        // missing PDF sends the code returned by the previous attempt.
        var tran = PriorTran
        var v: szamlazzalmavalasz
        while (true) {
            v = alma(asztalrendelesid, fizetgrid, vegosszeg, fizetoeszkozok, borravalo, afalist,
                futardij, szamlazzhuszamlaadatok.fizetesiHataridoDatum, tran)
            tran = v.PriorTran
            // On success a non-e-invoice PDF is printed if it exists; e-invoices are returned
            // without printing.
            if (v.eredmeny == 1) {
                // Nem eszamla
                if (szamlazzhuszamlaadatok.eszamla == 0) {
                    val pdf = pdffajl(asztalrendelesid)
                    if (pdf.exists()) szamlanyomtatas(ablak, pdf.absolutePath)
                }
                return v
            }

            // Sikertelen számlázás: a felhasználó dönt, újrapróbálja-e; addig várunk.
            val kesz = java.util.concurrent.CountDownLatch(1)
            // tovabb defaults to true, so if the wait below ends without an answer, the loop ends
            // and the failed result is returned.
            var tovabb = true
            // The dialog offers retry or continue; its callback records the choice and releases
            // the latch, and answer 0 means continue, any other answer means retry.
            App.uzenet(ablak, App.szava("Számla mentése sikertelen!") + (if (hiba != "") " $hiba" else ""),
                msgtipus.UjraTovabb) { valasz ->
                tovabb = (valasz == 0) // 0 = Tovább
                kesz.countDown()
            }
            // Waits in one-second steps so that a null, finishing or destroyed activity ends the
            // wait instead of blocking forever; this blocks the calling thread until then.
            while (!kesz.await(1, java.util.concurrent.TimeUnit.SECONDS)) {
                if (ablak == null || ablak.isFinishing || ablak.isDestroyed) break
            }
            if (tovabb) return v
        }
    }

    // A PDF nyomtatása a gép saját számlanyomtatóján (pdfraszter + konyhanyomtato.nyomtatas)
    fun szamlanyomtatas(ablak: android.app.Activity?, Filepath: String) {
        // Prints only when this machine has a bill printer of type 2 or 4 assigned; every other
        // case is logged and returns without printing.
        try {
            val DB2 = adatbazis.kapcsolat()
            val p = konyhanyomtato.printertype()
            var vannyomtato = false
            // Only the first row is used if several printers are assigned to this machine.
            val sqlr2a = adatbazis.ExecuteReader(DB2, "SELECT * FROM printer_gep_szamla " +
                    "JOIN printer ON printer_id = printerid WHERE gep_id = ?", App.gepid)
            sqlr2a.use {
                if (it.moveToFirst()) {
                    vannyomtato = true
                    // Missing or non-numeric values fall back to 42 characters per line and type
                    // 0; type 0 is then refused below.
                    p.karakterszam = adatbazis.mezo(it, "karakterszam").toDoubleOrNull()?.toInt() ?: 42
                    p.tipus = adatbazis.mezo(it, "tipus").toDoubleOrNull()?.toInt() ?: 0
                    p.printernev = adatbazis.mezo(it, "printernev")
                    // The ip field may hold "host:port"; for example "host:9101" gives host "host"
                    // and port 9101, while a value without a port, or a port that is not a number,
                    // gets port 9100.
                    val ip = adatbazis.mezo(it, "ip").split(':')
                    p.ip = ip[0].trim()
                    p.port = if (ip.size == 1) 9100 else ip[1].trim().toIntOrNull() ?: 9100
                }
            }
            if (!vannyomtato) {
                // Nincs számlanyomtató rendelve ennek a gépnek
                globals.hiba("szamlazz.szamlanyomtatas: a gépnek nincs számlanyomtatója, a PDF: $Filepath")
                return
            }
            if (p.tipus != 2 && p.tipus != 4) {
                // Csak a 2-es és 4-es típusú nyomtatóra nyomtat
                globals.hiba("szamlazz.szamlanyomtatas: a(z) ${App.ekezetconvert(p.printernev)} (tipus ${p.tipus}) nyomtatóra Androidról nem nyomtatható, a PDF: $Filepath")
                return
            }
            // Printers with 42 or more characters per line get 576-dot-wide images, narrower
            // printers get 384.
            val szelesseg = if (p.karakterszam >= 42) 576 else 384   // képszélesség pontban
            // When the PDF cannot be rasterised, nothing is printed; the error was already logged
            // in pdfraszter.
            val adat = pdfraszter(File(Filepath), szelesseg) ?: return
            konyhanyomtato.nyomtatas(ablak, adat, p, 1)
        }
        catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // A PDF összes oldalának raszterképe nyomtatáshoz, a megadott szélességre skálázva
    private fun pdfraszter(fajl: File, szelesseg: Int): ByteArray? {
        val ki = ByteArrayOutputStream()
        ki.write(byteArrayOf())
        // Opening the descriptor is outside the inner try, so a missing file throws out to
        // szamlanyomtatas's catch instead of returning null.
        val pfd = ParcelFileDescriptor.open(fajl, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            try {
                // Renderer, page and bitmap each sit in their own try/finally, so every one is
                // closed or recycled even if rendering a later page throws.
                val renderer = PdfRenderer(pfd)
                try {
                    for (i in 0 until renderer.pageCount) {
                        val oldal = renderer.openPage(i)
                        try {
                            // Page height is scaled to keep the aspect ratio with whole-number
                            // division in Long; for example a 595 by 842 page at width 576 gives a
                            // height of 842 * 576 / 595 = 815.
                            val magassag = (oldal.height.toLong() * szelesseg / oldal.width).toInt()
                            val kep = Bitmap.createBitmap(szelesseg, magassag, Bitmap.Config.ARGB_8888)
                            try {
                                // The new bitmap is filled with white first, so areas the page
                                // leaves unpainted count as white when raszter converts it.
                                kep.eraseColor(Color.WHITE)
                                oldal.render(kep, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                                raszter(kep, ki)
                            }
                            finally {
                                kep.recycle()
                            }
                        }
                        finally {
                            oldal.close()
                        }
                    }
                }
                finally {
                    renderer.close()
                }
            }
            catch (ex: Exception) {
                // Any rendering error discards the partial output, which was only in memory, and
                // returns null.
                globals.hiba(ex.message + globals.stacktrace(ex))
                return null
            }
        }
        finally {
            pfd.close()
        }
        ki.write(byteArrayOf())
        ki.write(byteArrayOf())
        return ki.toByteArray()
    }

    // Egy bitmap fekete-fehér raszter sorai, legfeljebb 256 soros sávokban, az üres végű sorok levágásával.
    private fun raszter(kep: Bitmap, ki: ByteArrayOutputStream) {
        val w = kep.width
        // Each row takes one bit per pixel, rounded up to whole bytes; for example 576 pixels give
        // 72 bytes and 384 give 48.
        val bajt = (w + 7) / 8
        val sor = IntArray(w)
        val sorok = ArrayList<ByteArray>()
        // Tracks the last row that has any dark pixel; rows below it are never written, and a page
        // with no dark pixel writes nothing.
        var utolsofekete = -1
        for (y in 0 until kep.height) {
            kep.getPixels(sor, 0, w, 0, y, w, 1)
            val b = ByteArray(bajt)
            for (x in 0 until w) {
                val p = sor[x]
                // Brightness is a weighted mix of red, green and blue with the weights summing to
                // 1000; for example pure red (255, 0, 0) gives 76, which is below 160 and
                // therefore printed as black.
                val lum = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                if (lum < 160 && (p ushr 24 and 0xFF) > 0) { // az átlátszó pixel soha nem fekete
                    // Bits run from most significant to least significant within a byte; for
                    // example x = 10 sets mask 0x20 in byte 1.
                    b[x / 8] = (b[x / 8].toInt() or (0x80 shr (x % 8))).toByte() // sötét pixel -> fekete bit
                    utolsofekete = y
                }
            }
            sorok.add(b)
        }
        // The rows kept are split into bands of at most 256 rows; for example 600 rows are written
        // as bands of 256, 256 and 88.
        val hossz = utolsofekete + 1
        var y = 0
        while (y < hossz) {
            val savmagassag = minOf(256, hossz - y)
            ki.write(byteArrayOf())
            for (s in y until y + savmagassag) ki.write(sorok[s])
            y += savmagassag
        }
    }
}
