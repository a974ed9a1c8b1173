/*
 * Sends SQL statements as a JSON POST to the server's adminlekerdezes endpoint and parses the JSON
 * reply into rows of string maps. exec and query each send one statement with vege false, so the
 * server session named by munkamenet stays open. kotegfuttat sends a whole batch and ends the
 * session. close sends an empty ending request only if nothing has ended the session yet, and
 * lezarva is the shared flag that decides this.
 */
package hu.ixsavan.ixsavan

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

// Adatforras, amely az SQL utasitasokat HTTP-n a szerver adminlekerdezes vegpontjara kuldi.
class szerverforras(private val serverip: String, private val apikey: String) : adatforras() {

    /**
     * Volatile, so a write made by one thread is visible to close running on another.
     */
    @Volatile
    private var lezarva = false
    override val mysql = true

    // A szerveroldali munkamenet azonositoja, minden kuldesben ugyanaz.
    private val munkamenet = UUID.randomUUID().toString()
    private val gson = Gson()

    fun kotegfuttat(lista: List<Pair<String, Boolean>>): List<List<Map<String, String>>> {
        // Set before sending, so close skips its own ending request even if this batch fails.
        lezarva = true
        return kuld(lista.map { utasitas(it.first, it.second) }, true)
    }

    // Egy keres elkuldese; a vege jelzi a szervernek a munkamenet lezarasat.
    private fun kuld(utasitasok: List<utasitas>, vege: Boolean): List<List<Map<String, String>>> {
        val kapcs = URL("http://" + serverip + ":4546/adminlekerdezes/" + App.gepid).openConnection() as HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.connectTimeout = 5000
            kapcs.readTimeout = 60000
            kapcs.doOutput = true
            kapcs.setRequestProperty("apikey", apikey)
            kapcs.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            kapcs.outputStream.use {
                it.write(gson.toJson(keres(munkamenet, utasitasok, vege)).toByteArray(Charsets.UTF_8))
            }
            val kod = kapcs.responseCode
            // For codes 400 and up the body comes from errorStream, and a missing stream yields
            // empty text.
            val szoveg = (if (kod >= 400) kapcs.errorStream else kapcs.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (kod != 200) throw IOException("adminlekerdezes: HTTP $kod $szoveg")
            // A 200 reply that is not a JSON object is reported as the server not knowing the
            // endpoint.
            if (!szoveg.trimStart().startsWith("{")) {
                throw IOException("adminlekerdezes: a FruitServer m\u00e9g nem ismeri a v\u00e9gpontot (friss\u00edteni kell)")
            }
            val v = gson.fromJson(szoveg, valasz::class.java)
            if (v.hiba != null) throw IOException("adminlekerdezes: " + v.hiba)
            // The reply holds one inner list per statement, and query takes the first one as its
            // rows. A reply without eredmenyek gives an empty list.
            return v.eredmenyek ?: emptyList()
        } finally {
            kapcs.disconnect()
        }
    }

    override fun exec(sql: String) {
        kuld(listOf(utasitas(sql, false)), false)
    }

    override fun query(sql: String): List<Map<String, String>> =
        kuld(listOf(utasitas(sql, true)), false).firstOrNull() ?: emptyList()

    override fun close() {
        if (lezarva) return
        lezarva = true
        try {
            // Errors while ending the session are swallowed, so close never throws.
            kuld(emptyList(), true)
        } catch (e: Exception) {
            // A lezaras hibaja nem erdekes.
        }
    }

    private class keres(val munkamenet: String, val utasitasok: List<utasitas>, val vege: Boolean)

    private class utasitas(val sql: String, val lekerdezes: Boolean)

    private class valasz(val eredmenyek: List<List<Map<String, String>>>?, val hiba: String?)
}
