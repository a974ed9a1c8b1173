// Stand-in for the hotel systems the order screen charges rooms to: the SabeeApp API (settings `sabeekey`,
// `sabeehotel`, address `sabeecim`) and the Previo reservation search (settings `previologin`, `previopassword`,
// `previohotel`, address `previocim`). It keeps its own in-house guests and the services charged to them;
// point `sabeecim`/`previocim` at http://127.0.0.1:<port>. Start: see README ("Stand-ins").
package hu.ixsavan.ixsavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

class szalloda(val port: Int = 4570, val apikey: String = "kulcs", val hotelid: String = "1", val penznem: String = "HUF",
               val previologin: String = "previo", val previojelszo: String = "jelszo") {
    /** Foglalás: status "Onboard" = bent lakik (Previo: statusId 3). */
    class vendeg(val kod: String, val szoba: String, val keresztnev: String, val vezeteknev: String,
                 val erkezes: LocalDate = LocalDate.now().minusDays(1), val tavozas: LocalDate = LocalDate.now().plusDays(1), var status: String = "Onboard")
    class terheles(val kod: String, val azon: Long, val nev: String, var darab: Double, val ar: Double, val afa: Int, val csoport: String)

    val vendegek = CopyOnWriteArrayList<vendeg>()
    val terhelesek = CopyOnWriteArrayList<terheles>()
    private var http: HttpServer? = null

    fun indit(): szalloda {
        // Binds only to the loopback address with plain HTTP, so the app must run on this machine,
        // whereas the SabeeApp and Previo services it stands in for are remote.
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        h.createContext("/connect/") { ex -> valasz(ex) { sabee(ex) } }
        h.createContext("/x1/hotel/searchReservations") { ex -> valasz(ex) { previo(ex) } }
        h.start()
        http = h
        return this
    }

    fun leallit() { http?.stop(0) }

    private fun valasz(ex: HttpExchange, munka: () -> Pair<Int, String>) {
        val (kod, szoveg) = try { munka() } catch (e: Exception) { Pair(500, e.toString()) }
        val b = szoveg.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(kod, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun hiba(szoveg: String) = Pair(400, JSONObject().put("success", false).put("errors", JSONArray().put(JSONObject().put("ret_msg", szoveg))).toString())

    private fun sabee(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestHeaders.getFirst("api_key") != apikey) return Pair(401, JSONObject().put("success", false).put("errors", JSONArray().put(JSONObject().put("ret_msg", "invalid api_key"))).toString())
        val param = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val utvonal = ex.requestURI.path
        if (ex.requestMethod == "GET") {
            if (param["hotel_id"] != hotelid) return hiba("unknown hotel")
            return when (utvonal) {
                "/connect/hotel/inventory" -> Pair(200, JSONObject().put("success", true).put("data", JSONObject().put("hotels",
                    JSONArray().put(JSONObject().put("hotel_id", hotelid).put("currency", penznem)))).toString())
                "/connect/pos/booking/list" -> {
                    val tol = LocalDate.parse(param["start_date"]); val ig = LocalDate.parse(param["end_date"])
                    val lista = JSONArray()
                    for (v in vendegek) if (!v.erkezes.isAfter(ig) && !v.tavozas.isBefore(tol))
                        lista.put(JSONObject().put("reservation_code", v.kod).put("room_name", v.szoba).put("status", v.status)
                            .put("customer", JSONObject().put("first_name", v.keresztnev).put("last_name", v.vezeteknev)))
                    Pair(200, JSONObject().put("success", true).put("data", JSONObject().put("reservations", lista)).toString())
                }
                else -> Pair(404, "")
            }
        }
        val be = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (be.optString("hotel_id") != hotelid) return hiba("unknown hotel")
        val v = vendegek.firstOrNull { it.kod == be.optString("reservation_code") } ?: return hiba("unknown reservation")
        when (utvonal) {
            "/connect/pos/service/submit" -> {
                if (v.status != "Onboard") return hiba("guest is not in house")
                val sorok = be.getJSONArray("services")
                var osszeg = 0.0
                val uj = ArrayList<terheles>()
                for (i in 0 until sorok.length()) {
                    val s = sorok.getJSONObject(i)
                    uj.add(terheles(v.kod, s.getLong("client_service_id"), s.getString("name"), s.getDouble("quantity"), s.getDouble("price"), s.getInt("vat"), be.optString("group_id")))
                    osszeg += s.getDouble("quantity") * s.getDouble("price")
                }
                if (Math.abs(osszeg - be.getDouble("total_price")) > 0.01 * maxOf(1, sorok.length())) return hiba("total_price mismatch")
                terhelesek.addAll(uj)
                return Pair(200, JSONObject().put("success", true).toString())
            }
            "/connect/pos/service/cancel" -> {
                var darab = be.getJSONArray("quantities").getJSONObject(0).getDouble("value")
                val azon = be.getLong("client_service_id")
                val sorok = terhelesek.filter { it.kod == v.kod && it.azon == azon && it.darab > 0 }
                if (sorok.sumOf { it.darab } + 1e-9 < darab) return hiba("nothing to cancel")
                for (t in sorok) { val le = minOf(t.darab, darab); t.darab -= le; darab -= le }
                return Pair(200, JSONObject().put("success", true).toString())
            }
        }
        return Pair(404, "")
    }

    // Previo: XML kérés (login, password, hotId, term from/to); a válaszban a bent lakók statusId 3-mal
    private fun previo(ex: HttpExchange): Pair<Int, String> {
        val doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.requestBody)
        fun ertek(nev: String) = doc.getElementsByTagName(nev).item(0)?.textContent ?: ""
        if (ertek("login") != previologin || ertek("password") != previojelszo || ertek("hotId") != hotelid)
            return Pair(200, "<?xml version=\"1.0\"?><error><code>1001</code><message>Authentication failed</message></error>")
        val tol = LocalDate.parse(ertek("from")); val ig = LocalDate.parse(ertek("to"))
        val sb = StringBuilder("<?xml version=\"1.0\"?><reservations>")
        for (v in vendegek) if (!v.erkezes.isAfter(ig) && !v.tavozas.isBefore(tol))
            sb.append("<reservation><comId>").append(xml(v.kod)).append("</comId><status><statusId>").append(if (v.status == "Onboard") 3 else 2)
                .append("</statusId></status><object><name>").append(xml(v.szoba)).append("</name></object><guest><name>")
                .append(xml((v.keresztnev + " " + v.vezeteknev).trim())).append("</name></guest></reservation>")
        return Pair(200, sb.append("</reservations>").toString())
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** Önálló futtatás: két bent lakó vendéggel, a terheléseket kiírja. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = szalloda(args.firstOrNull()?.toInt() ?: 4570).indit()
            s.vendegek.add(vendeg("R-101", "101", "Anna", "Minta"))
            s.vendegek.add(vendeg("R-205", "205", "Elek", "Teszt"))
            println("szalloda stand-in: http://127.0.0.1:${s.port} (api_key ${s.apikey}, hotel ${s.hotelid})")
            var n = 0
            while (true) {
                Thread.sleep(500)
                while (n < s.terhelesek.size) { val t = s.terhelesek[n++]; println("terheles ${t.kod}: ${t.darab} x ${t.nev} ${t.ar}") }
            }
        }
    }
}
