/*
 * Geocodes Hungarian postal addresses through a Nominatim search endpoint and supplies map tiles.
 * geokod blocks: one lock makes callers take turns, it sleeps to space requests, and errors pass
 * to the caller. csempe never blocks: it answers from a 200-entry LRU or returns null, queues one
 * background load per key on two threads, and posts the callback to the main thread so the caller
 * asks again on redraw.
 */
package hu.ixsavan.ixsavan

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

// Minimális OpenStreetMap-kliens: Nominatim-geokódolás (cím -> koordináta) és
// csempék letöltése memória- és fájl-cache-sel, z/x/y szerinti kulcsokkal.
// Minden kérés saját User-Agent-et küld, a Nominatim-kérések között legalább 1,1 s telik el.
object osm {

    // "IxsaVan/<verzió> (Ixsavan POS Android)"
    val userAgent: String get() = "IxsaVan/${App.verzio} (Ixsavan POS Android)"

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun encodeParam(s: String): String = URLEncoder.encode(s, "UTF-8")

    // A szerverek címe; az "osmgeokod" / "osmcsempe" beállítás felülírja (pl. http://127.0.0.1:8090)
    private fun cim(beallitas: String, alap: String): String = App.beallitasok?.ertek(beallitas)?.trim()?.takeIf { it != "" } ?: alap

    // === Geokódolás ===
    // Irányítószám, város és házszám+utca alapján az első találat koordinátája,
    // vagy null, ha nincs találat.
    private val geokodlock = Any()
    /**
     * End time of the last request, read and written only under geokodlock.
     */
    private var utolsogeokod = 0L

    fun geokod(iranyitoszam: String, varos: String, utca: String, hazszam: String): Pair<Double, Double>? {
        val url = cim("osmgeokod", "https://nominatim.openstreetmap.org") + "/search?format=jsonv2&limit=1&countrycodes=hu&postalcode=" +
            "${encodeParam(iranyitoszam)}&city=${encodeParam(varos)}&street=${encodeParam("$hazszam $utca".trim())}"
        var valasz = ""
        // The lock is held through both the sleep and the request, so concurrent callers queue.
        // Example: the last request ended at 1000 ms and now is 1500 ms, so it sleeps 600 ms.
        synchronized(geokodlock) {
            val most = System.currentTimeMillis()
            val varakozas = 1100 - (most - utolsogeokod)
            if (varakozas > 0) Thread.sleep(varakozas)
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "GET"
                c.setRequestProperty("User-Agent", userAgent)
                c.setRequestProperty("Accept-Language", "hu")
                c.connectTimeout = 5000
                c.readTimeout = 5000
                // Errors pass to the caller, and the request runs on the calling thread, so this
                // must not run on Android's main thread.
                valasz = c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Set on failure too, so failed attempts also count toward the spacing.
                utolsogeokod = System.currentTimeMillis()
            }
        }
        // A body that is not a JSON array makes asJsonArray throw.
        val tomb = JsonParser.parseString(valasz).asJsonArray
        if (tomb.size() == 0) return null
        val o = tomb[0].asJsonObject
        // Nominatim sends lat and lon as strings, and the pair is (latitude, longitude).
        return Pair(o["lat"].asString.toDouble(), o["lon"].asString.toDouble())
    }

    // === Csempék ===
    private val memoria = object : LruCache<String, ImageBitmap>(200) {}
    private val letoltes = hashSetOf<String>()   // folyamatban lévők (dupla fetch ellen)
    private val szalak = Executors.newFixedThreadPool(2)

    // Visszaadja a csempét, ha memóriában megvan, különben null, és háttérben
    // betölti (fájl-cache-ből vagy letöltéssel); a végén a visszahívás a fő szálon
    // meghívódik (újrarajzoláshoz).
    fun csempe(z: Int, x: Int, y: Int, betoltve: () -> Unit): ImageBitmap? {
        val kulcs = "$z/$x/$y"
        memoria.get(kulcs)?.let { return it }
        synchronized(letoltes) {
            // If the key is already loading, this returns null and this caller's callback is never
            // run.
            if (!letoltes.add(kulcs)) return null
        }
        szalak.execute {
            try {
                val fajl = File(App.context.cacheDir, "osmtiles/$z/$x/$y.png")
                // Only a file younger than 7 days is used; otherwise the tile is downloaded and
                // the file overwritten.
                var adat: ByteArray? = if (fajl.exists() && System.currentTimeMillis() - fajl.lastModified() < 7L * 86_400_000L) {
                    fajl.readBytes()
                } else null
                if (adat == null) {
                    val c = URL(cim("osmcsempe", "https://tile.openstreetmap.org") + "/$z/$x/$y.png").openConnection() as HttpURLConnection
                    c.setRequestProperty("User-Agent", userAgent)
                    c.connectTimeout = 5000
                    c.readTimeout = 10000
                    adat = c.inputStream.use { it.readBytes() }
                    fajl.parentFile?.mkdirs()
                    fajl.writeBytes(adat)
                }
                // An image that cannot be decoded puts nothing in the memory cache.
                BitmapFactory.decodeByteArray(adat, 0, adat.size)?.let { bmp ->
                    memoria.put(kulcs, bmp.asImageBitmap())
                }
            } catch (e: Exception) {
                Log.w("IxsaVan", "osm csempe $kulcs: ${e.message}")
            } finally {
                // Runs on failure too, so the key is unblocked and the callback still posts,
                // letting the caller redraw and retry.
                synchronized(letoltes) { letoltes.remove(kulcs) }
                Handler(Looper.getMainLooper()).post { betoltve() }
            }
        }
        // Always null here; the bitmap comes from a later call.
        return null
    }
}
