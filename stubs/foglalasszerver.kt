// Stand-in for the table reservation service that the table map's client (class Tableverzum in
// Tableverzum.kt) talks to. It keeps its reservations in memory: GET <address> lists them as {"data": [...]},
// POST <address>/<id>/SEAT with {"tableId": n} seats an open, unseated reservation at table n. Requests need
// "Authorization: Bearer <key>". Run: main(port, key); point setting tableversumlink at http://127.0.0.1:<port>
// and tableversumapi at the key.
package hu.ixsavan.ixsavan.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class foglalasszerver(private val kulcs: String, port: Int = 0) {
    private val szerver: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val foglalasok = ArrayList<JsonObject>()
    val cim: String get() = "http://127.0.0.1:" + szerver.address.port

    init {
        szerver.createContext("/") { k -> try { kezel(k) } catch (ex: Exception) { valasz(k, 500, ex.toString()) } }
    }

    fun indit(): foglalasszerver { szerver.start(); return this }
    fun leallit() = szerver.stop(0)

    @Synchronized
    fun felvesz(id: Long, nev: String, ido: String, fo: Int, statusId: Int = 0) {
        foglalasok.add(JsonObject().apply {
            addProperty("id", id); addProperty("name", nev); addProperty("reservationDatetime", ido)
            addProperty("numberOfPersons", fo); addProperty("statusId", statusId); addProperty("canceled", 0)
        })
    }

    @Synchronized
    private fun kezel(k: HttpExchange) {
        if (k.requestHeaders.getFirst("Authorization") != "Bearer $kulcs") return valasz(k, 401, "")
        val utvonal = k.requestURI.path.trim('/').split('/').filter { it != "" }
        when {
            k.requestMethod == "GET" && utvonal.isEmpty() ->
                valasz(k, 200, JsonObject().apply { add("data", JsonArray().apply { foglalasok.forEach { add(it) } }) }.toString())
            k.requestMethod == "POST" && utvonal.size == 2 && utvonal[1] == "SEAT" -> {
                val f = foglalasok.firstOrNull { it.get("id").asLong.toString() == utvonal[0] } ?: return valasz(k, 404, "")
                val asztal = JsonParser.parseString(k.requestBody.bufferedReader().readText()).asJsonObject.get("tableId")
                if (asztal == null || f.get("canceled").asInt != 0 || f.has("tableId")) return valasz(k, 409, "")
                f.addProperty("tableId", asztal.asLong)
                valasz(k, 200, f.toString())
            }
            else -> valasz(k, 404, "")
        }
    }

    private fun valasz(k: HttpExchange, kod: Int, torzs: String) {
        val b = torzs.toByteArray(Charsets.UTF_8)
        k.sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) k.responseBody.use { it.write(b) }
        k.close()
    }
}

fun main(args: Array<String>) {
    val s = foglalasszerver(args.getOrElse(1) { "kulcs" }, args.getOrElse(0) { "4590" }.toInt()).indit()
    println("reservation stand-in: " + s.cim)
}
