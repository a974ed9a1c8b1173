/*
 * Keeps a casino guest list and the guests' photos in memory. A background daemon thread runs
 * timer1_Tick every minute, and frissit can also start it on demand. Each tick posts the apikey
 * setting to the server, replaces the guest list, and updates the UUID index. It then requests the
 * photos that are not yet cached in batches and decodes the Base64 replies into fenykepek. Every
 * list or photo update increments valtozas, so Compose readers recompose.
 */
package hu.ixsavan.ixsavan

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Háttérszálon percenként beolvassa a kaszinó vendéglistát az
 * api-n (POST /kaszinovendegek/) a beállításokban megadott serverről,
 * majd letölti a még hiányzó vendégfotókat (POST /kaszinokepek/).
 */
class kaszino {
    // portré link -> letöltött kép
    val fenykepek = ConcurrentHashMap<String, ImageBitmap>()

    @Volatile var vendeglista: List<kaszinotype> = emptyList()

    // UUID -> vendég
    val vendeguid = ConcurrentHashMap<String, kaszinotype>()

    // minden lista- vagy képfrissítéskor nő, a felület erre frissül
    val valtozas: MutableIntState = mutableIntStateOf(0)

    @Volatile private var fut = true

    /**
     * Each cycle runs a tick and then sleeps 60 s. The loop checks fut again only after the sleep
     * ends or is interrupted.
     */
    private val szal: Thread = Thread({
        while (fut) {
            timer1_Tick()
            try {
                Thread.sleep(60000L)
            } catch (e: InterruptedException) {
            }
        }
    }, "kaszino")

    init {
        // A daemon thread does not keep the process alive.
        szal.isDaemon = true
        szal.start()
    }

    fun leallit() {
        fut = false
        // The interrupt cuts the sleep short, so the loop sees fut = false without waiting out the
        // minute.
        szal.interrupt()
    }

    fun frissit() {
        // Runs on its own thread. Because timer1_Tick is synchronized, it waits until any tick
        // already running has finished.
        Thread({ timer1_Tick() }, "kaszinofrissit").start()
    }

    /**
     * The periodic thread and frissit threads go through this lock, so two ticks never run at the
     * same time.
     */
    @Synchronized
    private fun timer1_Tick() {
        try {
            val beallitasok = App.beallitasok ?: return
            if (beallitasok.ertek("kaszinolink") == "")
                return
            val ip = beallitasok.ertek("serverip")
            if (ip == "" || ip == "pos.example") return
            val content = post("http://$ip:4546/kaszinovendegek/", beallitasok.ertek("apikey"))
            val lista: List<kaszinotype> = Gson().fromJson<List<kaszinotype>>(
                content, object : TypeToken<List<kaszinotype>>() {}.type
            ) ?: emptyList()
            // A null or empty reply keeps the previous list, index and photos unchanged.
            if (lista.isEmpty()) return
            vendeglista = lista
            val hianyzokepek = ArrayList<String>()
            for (vendeg in lista) {
                val uuid = vendeg.uuid ?: continue
                // Entries are only added or overwritten, never removed, so guests from earlier
                // lists still resolve in nev.
                vendeguid[uuid] = vendeg
                val p = vendeg.portrait
                // Skips links that are already downloaded or already queued, so each link is
                // requested once per tick.
                if (p == null || p == "" || fenykepek.containsKey(p) || hianyzokepek.contains(p)) continue
                hianyzokepek.add(p)
            }
            valtozas.intValue = valtozas.intValue + 1
            // a képeket legfeljebb ötösével kérjük le
            var kepkeres = kepekletoltes()
            for (i in 0 until hianyzokepek.size) {
                kepkeres.linkek.add(hianyzokepek[i])
                // A batch is sent at five links or at the last link. For example, 12 missing links
                // go out at i = 4, 9 and 11 as batches of 5, 5 and 2.
                if (kepkeres.linkek.size >= 5 || i == hianyzokepek.size - 1) {
                    try {
                        val contentkepek = post("http://$ip:4546/kaszinokepek/", Gson().toJson(kepkeres))
                        val keplistavissza: List<kaszinokepvisszatype> = Gson().fromJson<List<kaszinokepvisszatype>>(
                            contentkepek, object : TypeToken<List<kaszinokepvisszatype>>() {}.type
                        ) ?: emptyList()
                        for (k in keplistavissza) {
                            val link = k.keplink ?: continue
                            val kep = k.kep ?: continue
                            Base64ToBitmapImage(kep)?.let { fenykepek[link] = it }
                        }
                        valtozas.intValue = valtozas.intValue + 1
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                    kepkeres = kepekletoltes()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Sends the body as UTF-8 JSON with 10 s connect and read timeouts and returns the reply as a
     * UTF-8 string. Network and HTTP stream errors propagate to the caller.
     */
    private fun post(cim: String, torzs: String): String {
        val onotec = URL(cim).openConnection() as HttpURLConnection
        try {
            onotec.requestMethod = "POST"
            onotec.doOutput = true
            onotec.connectTimeout = 10000
            onotec.readTimeout = 10000
            onotec.setRequestProperty("Content-Type", "application/json")
            onotec.outputStream.use {
                it.write(torzs.toByteArray(Charsets.UTF_8))
            }
            return onotec.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            onotec.disconnect()
        }
    }

    /**
     * Returns null when Base64 decoding throws or when BitmapFactory cannot decode the bytes.
     */
    fun Base64ToBitmapImage(base64: String): ImageBitmap? {
        var bitmap: ImageBitmap? = null
        try {
            val adat = Base64.decode(base64, Base64.DEFAULT)
            val kep = BitmapFactory.decodeByteArray(adat, 0, adat.size)
            if (kep != null) {
                bitmap = kep.asImageBitmap()
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return bitmap
    }

    fun nev(uuid: String): String {
        // An unknown UUID is returned unchanged.
        val vendeg = vendeguid[uuid] ?: return uuid
        // Gives "lastname firstname", with a missing part left blank. For example, lastname "Kis"
        // and firstname null give "Kis ".
        return "${vendeg.lastname ?: ""} ${vendeg.firstname ?: ""}"
    }
}
