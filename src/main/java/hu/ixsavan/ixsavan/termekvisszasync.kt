/*
 * Keeps a local per-product return count in sync with a server on port 4546. A daemon thread
 * started once by indit checks two volatile fields every second and calls termekvisszaszinkron
 * when they allow it. kellvisszaszinkron is 0 when idle, 2 after a local change or save, and 1
 * after szinkronutan. kellvisszaszinkronszamlalo counts the seconds waited. valtozas edits the map
 * optimistically between fetches, and mentes posts the return list for a workday.
 */
package hu.ixsavan.ixsavan

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object termekvisszasync {

    class termekvisszatype(val termekid: Long, val termekvisszadarab: Int)

    /**
     * Maps each product id to its last known return count. Ids enter only through
     * termekvisszaszinkron, so valtozas ignores products that have never been fetched.
     */
    val termekvissza = ConcurrentHashMap<Long, Int>()

    private var fut = false

    @Volatile var kellvisszaszinkron = 0

    @Volatile var kellvisszaszinkronszamlalo = 0

    fun indit() {
        // Guards against starting a second polling thread.
        if (fut) return
        fut = true
        val szal = Thread({
            while (true) {
                try {
                    Thread.sleep(1000)
                    // With flag 1 the sync runs once the counter reaches 10, about ten seconds.
                    // With flag 0 or 2 it runs at 30. Example: szinkronutan after a change sets
                    // the counter to 30 and the flag to 1, so the next tick syncs at once.
                    // termekvisszaszinkron resets both fields, which restarts the count.
                    if (kellvisszaszinkron == 1) {
                        if (kellvisszaszinkronszamlalo >= 10) {
                            termekvisszaszinkron()
                        } else {
                            kellvisszaszinkronszamlalo++
                        }
                    } else {
                        kellvisszaszinkronszamlalo++
                        if (kellvisszaszinkronszamlalo >= 30) {
                            termekvisszaszinkron()
                        }
                    }
                } catch (_: InterruptedException) {
                    // An interrupt ends the thread. Any other failure is logged, and polling
                    // continues.
                    return@Thread
                } catch (ex: Exception) {
                    globals.hiba(ex.message + globals.stacktrace(ex))
                }
            }
        }, "termekvisszasync")
        // As a daemon, the thread does not keep the process alive.
        szal.isDaemon = true
        szal.start()
    }

    private fun serverip(): String? {
        val beallitasok = App.beallitasok ?: return null
        if (!beallitasok.containsKey("serverip")) return null
        val ip = beallitasok.ertek("serverip")
        // An empty address and this one fixed host value both count as unset, so no request is
        // made.
        if (ip == "" || ip == "pos.example") return null
        return ip
    }

    /**
     * Sends a GET to the endpoint and reads the body as a JSON array. Entries that are not objects
     * are skipped, and missing fields become 0. Returns null only when no server address is set.
     * Network and parse errors are thrown to the caller.
     */
    private fun lekerdez(vegpont: String, idotullepes: Int): List<termekvisszatype>? {
        val ip = serverip() ?: return null
        val url = URL("http://$ip:4546/$vegpont/")
        val kapcs = url.openConnection() as HttpURLConnection
        try {
            kapcs.connectTimeout = idotullepes
            kapcs.readTimeout = idotullepes
            kapcs.setRequestProperty("Accept", "application/json")
            val valasz = kapcs.inputStream.bufferedReader().use { it.readText() }
            val tomb = JSONArray(valasz)
            val eredmeny = ArrayList<termekvisszatype>()
            for (i in 0 until tomb.length()) {
                val o = tomb.optJSONObject(i) ?: continue
                eredmeny.add(termekvisszatype(o.optLong("termekid"), o.optInt("termekvisszadarab")))
            }
            return eredmeny
        } finally {
            kapcs.disconnect()
        }
    }

    /**
     * Wraps lekerdez with a 1.5 s timeout and turns any failure into a logged error and null.
     */
    fun termekvisszaelozo(): List<termekvisszatype>? {
        return try {
            lekerdez("termekvisszaelozo", 1500)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            null
        }
    }

    fun termekvisszaszinkron() {
        try {
            // The counters are cleared first, so the polling thread waits a full interval again,
            // even if this call returns early or fails.
            kellvisszaszinkronszamlalo = 0
            kellvisszaszinkron = 0
            val beallitasok = App.beallitasok ?: return
            if (beallitasok.ertek("termekvissza") != "1") return
            val lista = lekerdez("termekvissza", 3000) ?: return
            val valtozott = ArrayList<termekvisszatype>()
            for (t in lista) {
                val regi = termekvissza[t.termekid]
                // Only products that were already known and whose count differs get reported to
                // the UI. New ids are stored silently.
                if (regi != null && regi != t.termekvisszadarab) {
                    valtozott.add(t)
                }
                termekvissza[t.termekid] = t.termekvisszadarab
            }
            if (valtozott.isEmpty()) return
            val f = App.termekform ?: return
            // UI refresh happens on the form's UI thread. The map is updated even when no form is
            // open.
            f.runOnUiThread {
                for (t in valtozott) {
                    f.termekvisszafrissit(t.termekid, t.termekvisszadarab)
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Applies a local delta clamped at zero. For example, 3 and -5 give 0. Returns the new count,
     * or null when the feature is off or the id is unknown. Setting the flag to 2 makes the next
     * szinkronutan force an immediate fetch.
     */
    fun valtozas(termekid: Long, darabvaltozas: Int): Int? {
        val beallitasok = App.beallitasok ?: return null
        if (beallitasok.ertek("termekvissza") != "1") return null
        val regi = termekvissza[termekid] ?: return null
        val uj = maxOf(0, regi + darabvaltozas)
        termekvissza[termekid] = uj
        kellvisszaszinkron = 2
        return uj
    }

    fun szinkronutan() {
        if (kellvisszaszinkron == 2) {
            kellvisszaszinkronszamlalo = 30
        }
        kellvisszaszinkron = 1
    }

    /**
     * Returns false when no server is set or munkanapid is -1. Exceptions from the request are not
     * caught here.
     */
    fun mentes(munkanapid: Long, lista: List<visszatermektype>): Boolean {
        val ip = serverip() ?: return false
        if (munkanapid == -1L) return false
        val tomb = JSONArray()
        for (v in lista) {
            tomb.put(JSONObject().put("termekid", v.termekid).put("termeknev", v.termeknev)
                .put("maxdarab", v.maxdarab))
        }
        val torzs = JSONObject().put("munkanapid", munkanapid).put("visszatermeklist", tomb).toString()
        val url = URL("http://$ip:4546/termekvisszamentes/")
        val kapcs = url.openConnection() as HttpURLConnection
        try {
            kapcs.requestMethod = "POST"
            kapcs.doOutput = true
            kapcs.connectTimeout = 3000
            kapcs.readTimeout = 3000
            kapcs.setRequestProperty("Content-Type", "application/json")
            kapcs.outputStream.use { it.write(torzs.toByteArray(Charsets.UTF_8)) }
            val valasz = kapcs.inputStream.bufferedReader().use { it.readText() }
            // The save counts as successful only if the trimmed response body is exactly "1".
            if (valasz.trim() != "1") return false
            kellvisszaszinkron = 2
            return true
        } finally {
            kapcs.disconnect()
        }
    }
}
