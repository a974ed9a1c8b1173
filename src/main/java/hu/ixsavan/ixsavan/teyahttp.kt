/*
 * Provides the HTTP layer for the card terminal cloud calls. It builds URLs from overridable
 * settings and sends requests with HttpURLConnection. Each response becomes a status code plus
 * body text. Error bodies are turned into user-facing messages, with a special text for 401.
 */
package hu.ixsavan.ixsavan

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

object teyahttp {
    /**
     * Null fields are written as JSON nulls. The same instance parses error bodies in hibaszoveg.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()

    /** A kártyaterminál felhőjének címe: a "teyaapicim" beállítás (fizetés, visszatérítés, üzletek) felülírja az alapot. */
    fun apicim(utvonal: String): String = (App.beallitasok?.ertek("teyaapicim")?.takeIf { it != "" } ?: "https://api.teya.com/") + utvonal

    /** Az OAuth (párosítás, token) címe: a "teyaidcim" beállítás felülírja a hívó alap címét. */
    fun idcim(alap: String, utvonal: String): String = (App.beallitasok?.ertek("teyaidcim")?.takeIf { it != "" } ?: alap) + utvonal

    class valasz(val kod: Int, val szoveg: String) {
        val sikeres: Boolean get() = kod in 200..299
    }

    /**
     * Timeouts are in milliseconds and apply to both connect and read. The token goes verbatim
     * into Authorization, so the caller supplies any scheme prefix. A body is written only when
     * adat is non-null.
     */
    fun keres(metodus: String, uri: String, tartalomtipus: String? = null, `adat`: String? = null,
              token: String? = null, timeoutmp: Int): valasz {
        val kapcs = URL(uri).openConnection() as HttpURLConnection
        try {
            metodusbeallit(kapcs, metodus)
            kapcs.connectTimeout = timeoutmp
            kapcs.readTimeout = timeoutmp
            kapcs.useCaches = false
            kapcs.setRequestProperty("Cache-Control", "no-cache")
            if (tartalomtipus != null) kapcs.setRequestProperty("Content-Type", tartalomtipus)
            if (token != null) kapcs.setRequestProperty("Authorization", token)
            if (`adat` != null) {
                kapcs.doOutput = true
                kapcs.outputStream.use { it.write(`adat`.toByteArray(Charsets.UTF_8)) }
            }
            val kod = kapcs.responseCode
            // Codes of 400 and above are read from errorStream. That stream may be null, which
            // gives an empty text.
            val folyam = if (kod < 400) kapcs.inputStream else kapcs.errorStream
            val szoveg = folyam?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return valasz(kod, szoveg)
        } finally {
            kapcs.disconnect()
        }
    }

    /*
     * Először a normál utat próbáljuk; ha a HttpURLConnection nem fogadja el
     * a metódust, a rejtett `method` mezőt írjuk felül, és ha van belső
     * `delegate` kapcsolat, azon is.
     */
    private fun metodusbeallit(kapcs: HttpURLConnection, metodus: String) {
        try {
            kapcs.requestMethod = metodus
        } catch (_: ProtocolException) {
            val mezo = HttpURLConnection::class.java.getDeclaredField("method")
            mezo.isAccessible = true
            mezo.set(kapcs, metodus)
            var osztaly: Class<*>? = kapcs.javaClass
            while (osztaly != null) {
                try {
                    var delegateMezo = osztaly.getDeclaredField("delegate")
                    delegateMezo.isAccessible = true
                    val belso = delegateMezo.get(kapcs)
                    if (belso is HttpURLConnection) mezo.set(belso, metodus)
                    // The search stops at the first class that declares a delegate field, whether
                    // or not it holds a connection.
                    return
                } catch (_: NoSuchFieldException) {
                }
                osztaly = osztaly.superclass
            }
        }
    }

    /**
     * For codes in kodok, a JSON error body is condensed to code and description. error_code wins
     * over error. Parse failures keep the raw trimmed text. Example: 401 with
     * {"error":"invalid_grant"} becomes the re-pair prompt followed by "(invalid_grant)".
     */
    fun hibaszoveg(v: valasz, kodok: Set<Int> = setOf(400, 401)): String {
        var szoveg = v.szoveg.trim()
        if (kodok.contains(v.kod)) {
            try {
                val h = gson.fromJson(v.szoveg, teyaerrorvalasz::class.java)
                if (h != null) {
                    val kod = h.error_code ?: h.error ?: ""
                    val leiras = h.error_description ?: ""
                    val s = (kod + " " + leiras).trim()
                    if (s != "") szoveg = s
                }
            } catch (_: Exception) {}
        }
        if (szoveg == "") szoveg = "HTTP " + v.kod
        if (v.kod == 401) szoveg = App.szava("A Teya páros\u00edt\u00e1s érvénytelen, párosítsa újra!") + "\n(" + szoveg + ")"
        return szoveg
    }
}
