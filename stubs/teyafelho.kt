// Stand-in for the card terminal's cloud link (payment requests, refunds, stores; the app's setting `teyaapicim`)
// and its OAuth service (device pairing and tokens; setting `teyaidcim`), both at http://127.0.0.1:<port>/.
// It keeps its own clients, stores, device codes, tokens (with expiry), payment requests and refunds. The card holder
// at the terminal is `terminalvalasz`: after `varakozas` status polls a pending request becomes SUCCESSFUL or FAILED
// (null: the terminal waits, e.g. until the POS cancels). The pairing link opened in the browser (GET /activate)
// approves the device code. Start: see README ("Stand-ins").
package hu.ixsavan.ixsavan.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class teyafelho(port: Int = 0) {
    class uzlet(val id: String, val nev: String, val irsz: String, val varos: String, val utca: String)
    class fizetes(val id: String, val adat: JsonObject) {
        var status = "NEW"
        var ok = ""
        var lekerdezes = 0
        var tranzakcio: String? = null
        var gateway: String? = null
        var visszateritve = false
        val letrehozva: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(Date())
    }
    class visszaterites(val tranzakcio: String, val gateway: String, val osszeg: Int)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val szerver = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val cim: String get() = "http://127.0.0.1:${szerver.address.port}/"

    val kliensek = ConcurrentHashMap<String, String>()
    val uzletek = CopyOnWriteArrayList<uzlet>()
    /** device_code -> (client_id, jóváhagyva) */
    val eszkozok = ConcurrentHashMap<String, Pair<String, Boolean>>()
    /** access token -> lejárat (ms) */
    val tokenek = ConcurrentHashMap<String, Long>()
    /** refresh token -> client_id */
    val frissitok = ConcurrentHashMap<String, String>()
    val fizetesek = ConcurrentHashMap<String, fizetes>()
    val visszateritesek = CopyOnWriteArrayList<visszaterites>()
    @Volatile var terminalvalasz: String? = "SUCCESSFUL"
    @Volatile var varakozas = 2
    @Volatile var tokenelettartam = 3_600_000L
    private var sorszam = 0

    fun indit(): teyafelho {
        szerver.createContext("/") { kiszolgal(it) }
        szerver.start()
        return this
    }

    fun leallit() = szerver.stop(0)

    /** Új token pár a kliensnek (a párosítás vagy a frissítés eredménye). */
    fun tokenpar(kliens: String): Pair<String, String> {
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        tokenek[a] = System.currentTimeMillis() + tokenelettartam
        frissitok[r] = kliens
        return Pair(a, r)
    }

    private fun valasz(h: HttpExchange, kod: Int, test: Any) {
        val b = (if (test is String) test else gson.toJson(test)).toByteArray(Charsets.UTF_8)
        h.responseHeaders.add("Content-Type", if (test is String) "text/html" else "application/json")
        h.sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) h.responseBody.use { it.write(b) }
        h.close()
    }

    private fun hiba(h: HttpExchange, kod: Int, nev: String, leiras: String) =
        valasz(h, kod, mapOf("error" to nev, "error_description" to leiras))

    private fun urlap(s: String): Map<String, String> = s.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    @Synchronized
    private fun kiszolgal(h: HttpExchange) {
        try {
            val ut = h.requestURI.path.trimEnd('/')
            val test = h.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val auth = h.requestHeaders.getFirst("Authorization") ?: ""
            when {
                ut == "/activate" -> {
                    val kod = urlap(h.requestURI.rawQuery ?: "")["device_code"] ?: ""
                    val e = eszkozok[kod] ?: return hiba(h, 404, "invalid_grant", "unknown device code")
                    eszkozok[kod] = Pair(e.first, true)
                    valasz(h, 200, "<html><body>OK</body></html>")
                }
                ut == "/oauth/v2/device" -> {
                    val u = urlap(test)
                    if (kliensek[u["client_id"] ?: ""] != u["client_secret"]) return hiba(h, 401, "invalid_client", "unknown client")
                    val kod = UUID.randomUUID().toString()
                    eszkozok[kod] = Pair(u["client_id"]!!, false)
                    // The device-flow standard this grant follows requires a user_code, a
                    // verification_uri and an expires_in lifetime in this answer; the stub sends
                    // only the code, a complete link that approves it when opened, and an empty
                    // qr_code.
                    valasz(h, 200, mapOf("device_code" to kod, "verification_uri_complete" to "${cim}activate?device_code=$kod", "qr_code" to ""))
                }
                ut == "/oauth/v2/oauth-token" -> token(h, urlap(test), auth)
                else -> {
                    val lejar = tokenek[auth.removePrefix("Bearer ")]
                    if (lejar == null || lejar < System.currentTimeMillis()) return hiba(h, 401, "invalid_token", "token expired or unknown")
                    poslink(h, h.requestMethod, ut, test)
                }
            }
        } catch (ex: Exception) {
            hiba(h, 500, "server_error", ex.toString())
        }
    }

    private fun token(h: HttpExchange, u: Map<String, String>, auth: String) {
        when (u["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val e = eszkozok[u["device_code"] ?: ""]
                if (e == null || kliensek[u["client_id"] ?: ""] != u["client_secret"] || e.first != u["client_id"]) return hiba(h, 400, "invalid_grant", "unknown device code")
                // Device codes here stay valid until they are redeemed, and polling is never
                // rate-limited; under the device-flow standard a code lapses after its expires_in,
                // and the server may answer expired_token or slow_down.
                if (!e.second) return hiba(h, 400, "authorization_pending", "the device is not approved yet")
                eszkozok.remove(u["device_code"])
                val t = tokenpar(e.first)
                valasz(h, 200, mapOf("access_token" to t.first, "refresh_token" to t.second, "token_type" to "Bearer"))
            }
            "refresh_token" -> {
                val ki = String(Base64.getDecoder().decode(auth.removePrefix("Basic ")), Charsets.ISO_8859_1)
                val kliens = ki.substringBefore(':')
                if (kliensek[kliens] != ki.substringAfter(':')) return hiba(h, 401, "invalid_client", "unknown client")
                if (frissitok[u["refresh_token"] ?: ""] != kliens) return hiba(h, 400, "invalid_grant", "unknown refresh token")
                frissitok.remove(u["refresh_token"])
                val t = tokenpar(kliens)
                valasz(h, 200, mapOf("access_token" to t.first, "refresh_token" to t.second, "token_type" to "Bearer"))
            }
            else -> hiba(h, 400, "unsupported_grant_type", u["grant_type"] ?: "")
        }
    }

    private fun fizetesjson(f: fizetes): JsonObject {
        val j = f.adat.deepCopy()
        j.addProperty("payment_request_id", f.id)
        j.addProperty("status", f.status)
        j.addProperty("status_reason", f.ok)
        j.addProperty("created_at", f.letrehozva)
        j.addProperty("transaction_id", f.tranzakcio)
        j.addProperty("gateway_payment_id", f.gateway)
        // Every successful request reports the same fixed card and application data, and the
        // authorisation code is just the last six characters of the request id, whereas a real
        // terminal reports the card that was presented.
        if (f.status == "SUCCESSFUL") j.add("metadata", JsonParser.parseString(
            """{"payment_method_details":{"card":{"last4":"4242","brand":"VISA"},"application_id":"A0000000031010","authorisation_code":"${f.id.takeLast(6)}","response_code":"00"}}"""))
        return j
    }

    private fun poslink(h: HttpExchange, metodus: String, ut: String, test: String) {
        val fid = ut.substringAfterLast('/')
        when {
            metodus == "GET" && ut == "/poslink/v1/stores" -> valasz(h, 200, mapOf("stores" to uzletek.map {
                mapOf("id" to it.id, "name" to it.nev, "address" to mapOf("zipcode" to it.irsz, "city" to it.varos, "street_address_line_1" to it.utca))
            }))
            metodus == "POST" && ut == "/poslink/v1/payment-requests" -> {
                val j = JsonParser.parseString(test).asJsonObject
                val ra = j.getAsJsonObject("requested_amount")
                if (uzletek.none { it.id == j.get("store_id")?.takeIf { !it.isJsonNull }?.asString } || ra?.get("amount")?.isJsonNull != false || ra.get("amount").asInt <= 0)
                    return valasz(h, 400, mapOf("error_code" to "INVALID_REQUEST", "error_description" to "store_id or requested_amount"))
                val f = fizetes(UUID.randomUUID().toString(), j)
                fizetesek[f.id] = f
                valasz(h, 201, mapOf("payment_request_id" to f.id))
            }
            metodus == "GET" && ut.startsWith("/poslink/v1/payment-requests/") -> {
                val f = fizetesek[fid] ?: return hiba(h, 404, "not_found", "payment request")
                if (f.status == "NEW" || f.status == "IN_PROGRESS") {
                    f.status = "IN_PROGRESS"
                    val v = terminalvalasz
                    if (++f.lekerdezes >= varakozas && v != null) {
                        f.status = v
                        if (v == "SUCCESSFUL") { sorszam++; f.tranzakcio = "T%06d".format(sorszam); f.gateway = UUID.randomUUID().toString() }
                        else f.ok = "DECLINED"
                    }
                }
                valasz(h, 200, fizetesjson(f))
            }
            metodus == "PATCH" && ut.startsWith("/poslink/v2/payment-requests/") -> {
                val f = fizetesek[fid] ?: return hiba(h, 404, "not_found", "payment request")
                if (JsonParser.parseString(test).asJsonObject.get("status")?.asString != "CANCELLING") return hiba(h, 400, "invalid_request", "status")
                if (f.status == "NEW" || f.status == "IN_PROGRESS") { f.status = "CANCELLED"; f.ok = "CANCELLED_BY_POS" }
                valasz(h, 200, fizetesjson(f))
            }
            metodus == "POST" && ut == "/poslink/v1/refunds" -> {
                val j = JsonParser.parseString(test).asJsonObject
                val g = j.get("gateway_payment_id")?.takeIf { !it.isJsonNull }?.asString
                val f = fizetesek.values.firstOrNull { it.gateway != null && it.gateway == g }
                    ?: return valasz(h, 400, mapOf("error_code" to "PAYMENT_NOT_FOUND", "error_description" to "gateway_payment_id"))
                if (f.visszateritve) return valasz(h, 400, mapOf("error_code" to "ALREADY_REFUNDED", "error_description" to g))
                f.visszateritve = true
                sorszam++
                val v = visszaterites("R%06d".format(sorszam), g!!, j.get("amount").asInt)
                visszateritesek.add(v)
                valasz(h, 200, mapOf("status" to "SUCCESSFUL", "transaction_id" to v.tranzakcio))
            }
            else -> hiba(h, 404, "not_found", "$metodus $ut")
        }
    }

    companion object {
        /** Önálló futtatás: port (alapból 8095), client id, secret és egy üzlet; kiírja a kéréseket. */
        @JvmStatic
        fun main(args: Array<String>) {
            val t = teyafelho(args.getOrNull(0)?.toInt() ?: 8095)
            t.kliensek[args.getOrNull(1) ?: "kliens"] = args.getOrNull(2) ?: "titok"
            t.uzletek.add(uzlet("store-1", "Étterem", "1000", "Budapest", "Fő utca 1."))
            t.indit()
            println("teyafelho stand-in: ${t.cim} (teyaapicim, teyaidcim)")
            while (true) Thread.sleep(60_000)
        }
    }
}
