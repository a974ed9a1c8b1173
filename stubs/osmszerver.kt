// Stand-in for OpenStreetMap's servers that osm.kt calls: Nominatim geocoding (GET /search?...postalcode=&city=&street=,
// jsonv2 answer) and map tiles (GET /z/x/y.png). It geocodes from its own small address list and renders each tile
// as a PNG with the listed addresses that fall on it. Point the settings `osmgeokod` and `osmcsempe` at
// http://127.0.0.1:<port> (see README, "Stand-ins").
package hu.ixsavan.ixsavan.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

class osmszerver(port: Int = 8090) {
    data class hely(val irsz: String, val varos: String, val utca: String, val hazszam: String, val lat: Double, val lon: Double)

    val helyek = CopyOnWriteArrayList(listOf(
        hely("1011", "Budapest", "Fő utca", "1", 47.4985, 19.0396),
        hely("1051", "Budapest", "Nádor utca", "10", 47.5010, 19.0490),
        hely("6720", "Szeged", "Kárász utca", "5", 46.2530, 20.1482),
    ))
    val kerdesek = CopyOnWriteArrayList<String>()
    private val szerver = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    private fun kis(s: String) = s.trim().lowercase()

    /** A "házszám utca" utcamező és a város/irányítószám alapján az első egyező hely. */
    fun keres(irsz: String, varos: String, utca: String): hely? = helyek.firstOrNull { h ->
        (irsz == "" || h.irsz == irsz.trim()) && (varos == "" || kis(h.varos) == kis(varos)) &&
            kis(utca).split(' ').filter { it != "" }.toSet() == kis(h.hazszam + " " + h.utca).split(' ').filter { it != "" }.toSet()
    }

    private fun mx(lon: Double) = (lon + 180.0) / 360.0
    private fun my(lat: Double): Double { val r = Math.toRadians(lat); return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 }

    /** 256×256-os csempe: háttér, rács a szélén, a rá eső helyek pöttyként. */
    fun csempe(z: Int, x: Int, y: Int): ByteArray {
        val kep = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = kep.createGraphics()
        g.color = Color(0xE8, 0xE4, 0xDC); g.fillRect(0, 0, 256, 256)
        g.color = Color(0xC0, 0xC0, 0xC0); g.drawRect(0, 0, 255, 255)
        val n = (1 shl z).toDouble()
        g.color = Color(0xF0, 0x78, 0x00)
        for (h in helyek) {
            val px = ((mx(h.lon) * n - x) * 256).toInt(); val py = ((my(h.lat) * n - y) * 256).toInt()
            if (px in 0..255 && py in 0..255) g.fillOval(px - 4, py - 4, 8, 8)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(kep, "png", it) }.toByteArray()
    }

    fun indit(): osmszerver {
        szerver.createContext("/") { e ->
            try {
                kerdesek.add(e.requestURI.toString())
                val ut = e.requestURI.path
                val (kod, tipus, test) = if (ut == "/search") {
                    val p = (e.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                    // Only postalcode, city and street are read, and format, limit and other
                    // parameters are ignored. The street must hold exactly the words of house
                    // number and street name, whereas Nominatim matches loosely.
                    val h = keres(p["postalcode"] ?: "", p["city"] ?: "", p["street"] ?: "")
                    // Each hit carries only lat, lon and display_name, while Nominatim's jsonv2
                    // objects also carry place_id, osm_type, importance and more.
                    val json = if (h == null) "[]" else "[{\"lat\":\"${h.lat}\",\"lon\":\"${h.lon}\",\"display_name\":\"${h.hazszam} ${h.utca}, ${h.varos}, ${h.irsz}\"}]"
                    Triple(200, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
                } else {
                    val r = Regex("^/(\\d+)/(\\d+)/(\\d+)\\.png$").find(ut)
                    if (r == null) Triple(404, "text/plain", ByteArray(0))
                    else Triple(200, "image/png", csempe(r.groupValues[1].toInt(), r.groupValues[2].toInt(), r.groupValues[3].toInt()))
                }
                e.responseHeaders.add("Content-Type", tipus)
                e.sendResponseHeaders(kod, if (test.isEmpty()) -1 else test.size.toLong())
                if (test.isNotEmpty()) e.responseBody.use { it.write(test) }
            } finally {
                e.close()
            }
        }
        szerver.start()
        return this
    }

    fun leallit() = szerver.stop(0)

    companion object {
        /** Önálló futtatás: osmszerver [port] (alapból 8090). */
        @JvmStatic
        fun main(args: Array<String>) {
            osmszerver(args.getOrNull(0)?.toIntOrNull() ?: 8090).indit()
            println("osmszerver fut")
            Thread.currentThread().join()
        }
    }
}
