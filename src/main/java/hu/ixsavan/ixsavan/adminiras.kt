/*
 * Sends SQL statement batches and timed-item queries to a server as JSON over HTTP POST,
 * authenticated with an apikey header. kuld turns each statement into numbered-parameter form and
 * posts the whole list at once, and idozitettaktival posts an empty object and reads back a list
 * of ids. Both go through post, which builds the URL from the configured server address, fixed
 * port 4546, the path and App.gepid, then throws IOException on any non-200 status or non-JSON
 * reply.
 */
package hu.ixsavan.ixsavan

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object adminiras {

    private val gson = Gson()

    // Az utasításokat a szerverre küldi; sikertelen kommunikációnál kivétel száll.
    fun kuld(utasitasok: List<szamlastornomunka.utasitas>) {
        // The counter i starts again for each statement, so "a = ? and b = ?" becomes "a = @p0 and
        // b = @p1", matching parameterek by position.
        val lista = utasitasok.map { u ->
            var i = 0
            // a '?'-okat sorszámozott @p paraméterekre cseréljük
            utasitasjson(
                Regex("\\?").replace(u.sql) { "@p${i++}" },
                u.parameterek
            )
        }
        post("adminiras", gson.toJson(keres(lista)))
    }

    // Lekérdezi a szerveren aktivált időzített tételek azonosítóit.
    fun idozitettaktival(): List<Long> {
        val valasz = gson.fromJson(post("idozitettaktival", "{}"), idozitettvalasz::class.java)
        // A missing or null aktivalt field gives an empty list, never null.
        return valasz?.aktivalt ?: emptyList()
    }

    private fun post(ut: String, torzs: String): String {
        // Without loaded settings this fails before any connection is opened.
        val b = App.beallitasok ?: throw IllegalStateException("$ut: nincs beállítás")
        val kapcs = URL("http://${b.ertek("serverip")}:4546/$ut/${App.gepid}")
            .openConnection() as HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.connectTimeout = 5000
            kapcs.readTimeout = 60000
            kapcs.doOutput = true
            kapcs.setRequestProperty("apikey", b.ertek("apikey"))
            kapcs.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            kapcs.outputStream.use { it.write(torzs.toByteArray(Charsets.UTF_8)) }

            val kod = kapcs.responseCode
            // Statuses of 400 and above are read from errorStream, and a null stream gives empty
            // text for the exception message.
            val szoveg = (if (kod >= 400) kapcs.errorStream else kapcs.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (kod != 200) throw IOException("$ut: HTTP $kod $szoveg")
            // A 200 reply that does not start with '{' counts as failure, so callers never get
            // text that is not JSON.
            if (!szoveg.trimStart().startsWith("{"))
                throw IOException("$ut: a FruitServer még nem ismeri a végpontot (frissíteni kell)")
            return szoveg
        } finally {
            // Runs after both success and every thrown error.
            kapcs.disconnect()
        }
    }

    private class idozitettvalasz(val aktivalt: List<Long>?)

    private class keres(val utasitasok: List<utasitasjson>)
    private class utasitasjson(val sql: String, val parameterek: List<String?>)
}
