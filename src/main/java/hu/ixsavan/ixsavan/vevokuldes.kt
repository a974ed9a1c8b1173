/*
 * Sends text over TCP through a shared deque that is drained by at most one worker thread.
 * vevokuldesadd and mindnek add items to the queue and call indit. The worker retries failed sends
 * at the front of the queue and stops after five idle seconds.
 */
package hu.ixsavan.ixsavan

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/*
Szöveg küldése a vevőhívó eszközöknek TCP-n (4550-es port).
A küldendő tételek sorba kerülnek, egy háttérszál küldi el őket;
a sikertelen küldést legfeljebb 5-ször próbálja.
*/
object vevokuldes {

    private class vevokuldestype(
        val ip: String,
        val mit: String
    ) {
        var proba: Int = 0
    }

    private val sor = LinkedBlockingDeque<vevokuldestype>()
    @Volatile
    private var fut = false

    fun vevokuldesadd(ip: String, mit: String) {
        try {
            if (ip.isBlank()) return

            sor.add(vevokuldestype(ip = ip.trim(), mit = mit))
            indit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun mindnek(mit: String) {
        // A missing setting yields an empty string, so nothing is sent.
        val ipk = App.beallitasok?.ertek("vevohivoip") ?: ""
        for (ip in ipk.split(',')) {
            if (ip.isBlank()) continue
            vevokuldesadd(ip, mit)
        }
    }

    /**
     * Uses the same vevokuldes lock as the finally block, so fut cannot be checked and set by two
     * callers at once, and only one worker starts.
     */
    @Synchronized
    private fun indit() {
        if (fut) return
        fut = true

        Thread {
            try {
                while (true) {
                    // 5 mp üres várakozás után a szál leáll
                    val akt = sor.pollFirst(5, TimeUnit.SECONDS) ?: break
                    if (!kuld(akt)) {
                        // After the fifth failed attempt the item is dropped; putting it back at
                        // the front keeps later messages waiting behind it.
                        akt.proba++
                        if (akt.proba < 5) {
                            sor.addFirst(akt)
                            Thread.sleep(100)
                        }
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                synchronized(vevokuldes) { fut = false }
                // Picks up items that were queued after the poll timed out but before fut was
                // cleared, when indit had returned early.
                if (!sor.isEmpty()) indit()
            }
        }.also { it.name = "vevokuldes" }.start()
    }

    private fun kuld(akt: vevokuldestype): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(akt.ip, 4550), 1000) // 1 mp timeout
                s.soTimeout = 1000
                s.getOutputStream().apply {
                    write(akt.mit.toByteArray(Charsets.UTF_8))
                    flush()
                }
            }
            true
        } catch (ex: Exception) {
            globals.hiba("vevokuldes ${akt.ip}: ${ex.message}")
            false
        }
    }
}
