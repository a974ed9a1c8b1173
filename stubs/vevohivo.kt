// Stand-in for a customer-call display (setting `vevohivoip`, raw TCP on port 4550, see vevokuldes): it listens on
// this machine and keeps each connection's text ("rendelésszám~szöveg[|K]") as one received message.
// Start: see README ("Stand-ins"); point `vevohivoip` at 127.0.0.1.
package hu.ixsavan.ixsavan.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class vevohivo(port: Int = 4550) {
    /**
     * Listens only on loopback, so the app must run on this machine; a real display is reached at
     * its own vevohivoip address.
     */
    private val szerver = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val uzenetek = CopyOnWriteArrayList<String>()

    fun indit(): vevohivo {
        Thread({
            while (!szerver.isClosed) {
                try {
                    szerver.accept().use { s -> uzenetek.add(s.getInputStream().readBytes().toString(Charsets.UTF_8)) }
                } catch (_: Exception) {
                }
            }
        }, "vevohivo").apply { isDaemon = true }.start()
        return this
    }

    fun leallit() = szerver.close()

    companion object {
        /** Önálló futtatás: a 4550-es porton figyel és kiírja a beérkező üzeneteket. */
        @JvmStatic
        fun main(args: Array<String>) {
            val v = vevohivo(args.firstOrNull()?.toInt() ?: 4550).indit()
            println("vevohivo stand-in: 127.0.0.1:4550")
            var n = 0
            while (true) {
                Thread.sleep(500)
                while (n < v.uzenetek.size) println("hivas ${++n}: ${v.uzenetek[n - 1]}")
            }
        }
    }
}
