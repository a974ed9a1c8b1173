// Stand-in for the fiscal cash register behind its local driver (setting `vonalkodpenztarport` = "host:port",
// penztartipus 3, 6, 11, 14, 15): answers `POST /{vegpont}` with a form field Command=/command= holding the
// command priorcash builds (lines of tab-separated fields, the first field the line's kind) with the
// <Response><ErrorCode/><Status/><Data><parancs><ReceiptNo/></parancs></Data></Response> XML that priorvalasz reads.
// It keeps its own fiscal day, receipt counter and receipts (for storno). An unknown command gets 404.
// Start: see README ("Stand-ins"); default port 15001, the driver's ListenPort default in aeedriverlib Config.
package hu.ixsavan.ixsavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each request is handled under the instance lock: the first command field is URL-decoded, logged
 * in parancsok, split into tab-separated lines and passed to vegrehajt. A pending kovetkezohiba
 * replaces the result of the next recognised command and is then cleared. A sale needs at least
 * one tetel line, and its payments (amount times rate, rate 1 when absent) may fall short of
 * quantity times price plus rounding by at most 0.5. Accepted sales and stornos open the day and
 * take numbers like PC1/0001/00001; closing the day advances napszam and resets sorszam.
 */
class penztargep(port: Int) {
    class nyugta(val szam: String, val sorok: List<List<String>>) {
        var stornozva = false
        fun tetelek() = sorok.filter { it[0] == "tetel" }
        fun fizetesek() = sorok.filter { it[0] == "fizetes" }
    }

    private val szerver = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val helyiport: Int get() = szerver.address.port
    val cim: String get() = "127.0.0.1:$helyiport"

    var napnyitva = false
    var napszam = 1
    var sorszam = 0
    val nyugtak = CopyOnWriteArrayList<nyugta>()
    val stornok = CopyOnWriteArrayList<nyugta>()
    val nyomtatasok = CopyOnWriteArrayList<List<String>>()
    val parancsok = CopyOnWriteArrayList<String>()
    /** A következő parancsra ezzel a hibakóddal válaszol (a gép hibájának előidézése). */
    @Volatile var kovetkezohiba: String? = null

    fun indit(): penztargep {
        szerver.createContext("/") { kiszolgal(it) }
        szerver.start()
        return this
    }

    fun leallit() = szerver.stop(0)

    private fun ujszam(): String {
        sorszam++
        return "PC1/" + "%04d".format(napszam) + "/" + "%05d".format(sorszam)
    }

    @Synchronized
    private fun kiszolgal(h: HttpExchange) {
        val torzs = h.requestBody.readBytes().toString(Charsets.UTF_8)
        val mezo = torzs.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0].equals("command", true) && it.size == 2 }
        val parancs = if (mezo == null) "" else URLDecoder.decode(mezo[1], "UTF-8")
        parancsok.add(parancs)
        val sorok = parancs.split('\n').map { it.split('\t') }
        val nev = sorok[0][0]
        if (nev !in setOf("eladas", "storno", "napnyitas", "napzaras", "nyomtatas")) {
            h.sendResponseHeaders(404, -1); h.close(); return
        }
        val hiba = kovetkezohiba
        kovetkezohiba = null
        val (kod, szam) = if (hiba != null) Pair(hiba, "") else vegrehajt(nev, sorok)
        val xml = "<Response><ErrorCode>$kod</ErrorCode><Status>${if (kod == "0") "" else "Hiba $kod"}</Status>" +
                "<Data><$nev><ReceiptNo>$szam</ReceiptNo></$nev></Data></Response>"
        val b = xml.toByteArray()
        h.sendResponseHeaders(200, b.size.toLong())
        h.responseBody.use { it.write(b) }
    }

    private fun szam(s: String?): Double? = s?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun vegrehajt(nev: String, sorok: List<List<String>>): Pair<String, String> {
        when (nev) {
            "napnyitas" -> {
                if (szam(sorok[0].getOrNull(1)) == null) return Pair("F015", "")
                napnyitva = true
                return Pair("0", "")
            }
            "napzaras" -> {
                if (!napnyitva) return Pair("F030", "")
                napnyitva = false
                napszam++
                sorszam = 0
                return Pair("0", "")
            }
            "nyomtatas" -> {
                nyomtatasok.add(sorok.drop(1).map { it.getOrNull(2) ?: "" })
                return Pair("0", "")
            }
            "storno" -> {
                val eredeti = nyugtak.firstOrNull { it.szam == sorok[0].getOrNull(1) } ?: return Pair("F081", "")
                if (eredeti.stornozva) return Pair("F082", "")
                eredeti.stornozva = true
                napnyitva = true
                val s = nyugta(ujszam(), sorok)
                stornok.add(s)
                return Pair("0", s.szam)
            }
            else -> {
                // eladás: tételek (darab x ár), kerekítés és fizetések (összeg x árfolyam) egyeztetése
                var osszeg = 0.0
                for (t in sorok.drop(1)) when (t[0]) {
                    "tetel" -> {
                        val darab = szam(t.getOrNull(2)); val ar = szam(t.getOrNull(3)); val afa = szam(t.getOrNull(4))
                        if (darab == null || ar == null || afa == null || afa < 0) return Pair("F015", "")
                        osszeg += darab * ar
                    }
                    "kerekites" -> osszeg += szam(t.getOrNull(1)) ?: return Pair("F015", "")
                }
                var fizetve = 0.0
                for (t in sorok.filter { it[0] == "fizetes" }) {
                    fizetve += (szam(t.getOrNull(2)) ?: return Pair("F015", "")) * (szam(t.getOrNull(3)) ?: 1.0)
                }
                if (sorok.none { it[0] == "tetel" } || fizetve < osszeg - 0.5) return Pair("F015", "")
                napnyitva = true
                val n = nyugta(ujszam(), sorok)
                nyugtak.add(n)
                return Pair("0", n.szam)
            }
        }
    }

    companion object {
        /** Önálló futtatás: a megadott porton (alapból 15001) figyel és kiírja a parancsokat. */
        @JvmStatic
        fun main(args: Array<String>) {
            val g = penztargep(args.firstOrNull()?.toInt() ?: 15001).indit()
            println("penztargep stand-in: ${g.cim}")
            var n = 0
            while (true) {
                Thread.sleep(500)
                while (n < g.parancsok.size) println("parancs ${++n}: " + g.parancsok[n - 1].replace("\t", " | ").replace("\n", " // "))
            }
        }
    }
}
