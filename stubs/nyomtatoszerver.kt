// Stand-in for a network receipt/kitchen printer (printer.tipus 2, raw ESC/POS over TCP, `printer.ip` = "host[:port]").
// It listens on the given port of this machine and keeps every connection's bytes as one received job.
// Start: see README ("Stand-ins"); the seed's printer rows point at 127.0.0.1 and these ports.
package hu.ixsavan.ixsavan.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class nyomtatoszerver(val port: Int) {
    private val szerver = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val nyomtatott = CopyOnWriteArrayList<ByteArray>()
    /** A tényleges port (0 megadásakor a rendszer választ egy szabadot). */
    val helyiport: Int get() = szerver.localPort

    /** A beérkezett munkák szövegként (ISO-8859-1, tehát bájtonként egy karakter). */
    fun szovegek(): List<String> = nyomtatott.map { String(it, Charsets.ISO_8859_1) }

    fun indit(): nyomtatoszerver {
        Thread({
            while (!szerver.isClosed) {
                try {
                    // Bytes are stored only once the client closes its side, and nothing is ever
                    // written back, so a status request (DLE EOT) gets no answer, unlike a real
                    // ESC/POS printer.
                    szerver.accept().use { s -> nyomtatott.add(s.getInputStream().readBytes()) }
                } catch (_: Exception) {
                }
            }
        }, "nyomtatoszerver-$port").apply { isDaemon = true }.start()
        return this
    }

    fun leallit() = szerver.close()

    companion object {
        /** Önálló futtatás: a megadott portokon (alapból 9100 és 9101) figyel és kiírja a beérkező munkákat. */
        @JvmStatic
        fun main(args: Array<String>) {
            val portok = if (args.isEmpty()) listOf(9100, 9101) else args.map { it.toInt() }
            for (p in portok) {
                val sz = nyomtatoszerver(p)
                sz.indit()
                println("nyomtato stand-in: 127.0.0.1:$p")
                Thread {
                    var n = 0
                    while (true) {
                        Thread.sleep(500)
                        while (n < sz.nyomtatott.size) println("[$p] munka ${++n}: ${sz.nyomtatott[n - 1].size} bájt")
                    }
                }.start()
            }
        }
    }
}
