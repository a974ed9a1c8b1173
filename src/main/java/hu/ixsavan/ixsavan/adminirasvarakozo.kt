/*
 * Saves storno statement batches as JSON files in an app folder and retries sending them through
 * adminiras.kuld on a background thread until the folder is empty. ment writes one file per call
 * and starts the worker, and fuggo reports whether an order still has unsent files. indit starts
 * at most one worker, guarded by fut. The worker sends files in name order, deletes each only
 * after a successful send, stops the round at the first failure and retries after a minute.
 */
package hu.ixsavan.ixsavan

import com.google.gson.Gson
import java.io.File

object adminirasvarakozo {

    private val gson = Gson()
    /**
     * Each access calls mkdirs, so the folder is recreated if it has been removed.
     */
    private val mappa: File
        get() = File(App.context.filesDir, "adminiras").also { it.mkdirs() }

    @Volatile private var fut = false

    // Storno utasítások fájlba mentése későbbi küldéshez.
    @Synchronized
    fun ment(asztalrendelesid: Long, utasitasok: List<szamlastornomunka.utasitas>) {
        val k = kotegjson(asztalrendelesid, utasitasok.map { utasitasjson(it.sql, it.parameterek) })
        // fuggo matches the "storno_<id>_" prefix, and the trailing underscore keeps id 12 from
        // matching files of id 123.
        val fajl = File(mappa, "storno_${asztalrendelesid}_${System.currentTimeMillis()}.json")
        fajl.writeText(gson.toJson(k), Charsets.UTF_8)
        indit()
    }

    // Van-e az asztalrendeléshez még el nem küldött mentett fájl.
    @Synchronized
    fun fuggo(asztalrendelesid: Long): Boolean =
        mappa.listFiles()?.any { it.name.startsWith("storno_${asztalrendelesid}_") } ?: false

    @Synchronized
    fun indit() {
        // fut is only set here, under the lock, and cleared by the worker's finally block;
        // @Volatile makes that reset visible to this thread.
        if (fut) return
        if (mappa.listFiles().isNullOrEmpty()) return
        fut = true
        Thread({
            try {
                // mindaddig próbálkozik, amíg kiürül a mappa
                while (true) {
                    probal()
                    if (mappa.listFiles().isNullOrEmpty()) break
                    Thread.sleep(60_000)
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                fut = false
            }
        }, "adminirasvarakozo").start()
    }

    private fun probal() {
        val fajlok = mappa.listFiles() ?: return
        // Files of one order differ only in the timestamp part, so name order sends them in the
        // order they were saved.
        for (fajl in fajlok.sortedBy { it.name }) {
            try {
                val k = gson.fromJson(fajl.readText(Charsets.UTF_8), kotegjson::class.java)
                adminiras.kuld(k.utasitasok.map { szamlastornomunka.utasitas(it.sql, it.parameterek) })
                // The file is reached here only if kuld threw nothing, so a failed send leaves it
                // for the next round.
                fajl.delete()
            } catch (ex: Exception) {
                globals.hiba("adminirasvarakozo: ${ex.message}")
                return // a többi fájl a következő próbálkozásig vár
            }
        }
    }

    private class kotegjson(val asztalrendelesid: Long, val utasitasok: List<utasitasjson>)
    private class utasitasjson(val sql: String, val parameterek: List<String?>)
}
