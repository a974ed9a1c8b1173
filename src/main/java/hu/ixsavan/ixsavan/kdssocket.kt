/*
 * Maintains a line-delimited JSON connection to a server on PORT, using two daemon threads that
 * indit starts and leallit stops. The connection thread connects, logs in with belep, reads
 * messages and reconnects with backoff. The timer thread sends pings, drops a silent connection
 * and batches the ids from frissit messages, handing each batch to wdw.socketjelzes on its own
 * thread. irozar guards the socket, the writer and the thread references, and fuggozar guards the
 * pending ids. Each loop runs only while it is the thread recorded in kapcsolatszal or
 * idozitoszal, so a stop or restart retires the old threads.
 */
package hu.ixsavan.ixsavan

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

internal class kdssocket(private val wdw: kds) {
    /**
     * Set on a belepve reply and cleared by every bont; it gates pinging and jelez.
     */
    @Volatile
    private var belepve: Boolean = false

    // fut-e a kapcsolat- es az idozito-ciklus
    @Volatile
    private var fut: Boolean = false

    // az iro es a socket zarolasa
    private val irozar: Any = Any()

    /**
     * socket and iro are read and replaced only under irozar.
     */
    private var socket: Socket? = null

    private var iro: BufferedWriter? = null

    // az aktualis kapcsolat- es idozito-szal
    @Volatile
    private var kapcsolatszal: Thread? = null

    /**
     * Each loop compares itself with kapcsolatszal or idozitoszal; once leallit clears them or
     * indit replaces them, the older thread leaves its loop.
     */
    @Volatile
    private var idozitoszal: Thread? = null

    @Volatile
    private var utolsoping: Long = System.currentTimeMillis()

    /**
     * A ping is outstanding while utolsoping is later than utolsovalasz; any received line updates
     * utolsovalasz.
     */
    @Volatile
    private var utolsovalasz: Long = System.currentTimeMillis()

    /**
     * Holds the last logged error so the same message isn't logged again on every retry.
     */
    @Volatile
    private var utolsohiba: String = ""

    // a feldolgozasra varo asztalrendeles-azonositok
    private val fuggo: HashSet<Long> = HashSet()

    /**
     * Set by a frissit carrying teljes and handed on with the next batch of ids.
     */
    private var fuggoteljes: Boolean = false

    /**
     * Guards fuggo, fuggoteljes and utolsofeldolgozas between the connection and timer threads.
     */
    private val fuggozar: Any = Any()

    private var utolsofeldolgozas: Long = 0

    // fut-e eppen a feldolgozo szal
    @Volatile
    private var feldolgozasfut: Boolean = false

    /**
     * Does nothing while already running. The references are stored under irozar before start, so
     * the new threads pass their identity check at once.
     */
    fun indit() {
        try {
            if (!fut) {
                fut = true
                val mag: Thread = Thread({ -> kapcsolatciklus() }, "kdssocket")
                mag.setDaemon(true)
                val idozito: Thread = Thread({ -> idozitociklus() }, "kdssocket_idozito")
                idozito.setDaemon(true)
                synchronized(irozar, {
                    kapcsolatszal = mag
                    idozitoszal = idozito
                })
                mag.start()
                idozito.start()
            }
        }
        catch (it: Exception) {
            // Resets fut so that a later indit can try again.
            fut = false
            globals.hiba(it.message + globals.stacktrace(it))
        }
    }

    fun leallit() {
        try {
            // bont closes the socket, which makes the connection thread's blocked readLine fail;
            // that thread then sees fut false and exits.
            fut = false
            synchronized(irozar, {
                kapcsolatszal = null
                idozitoszal = null
            })
            bont()
        }
        catch (it: Exception) {
            globals.hiba(it.message + globals.stacktrace(it))
        }
    }

    // jelzi a szervernek, hogy az asztalrendeles valtozott
    fun jelez(asztalrendelesid: Long) {
        try {
            // Ignored until logged in and for ids of zero or less, and such an id isn't kept for
            // later. Sending on a new thread keeps the caller from waiting on irozar or the
            // network.
            if (belepve && (asztalrendelesid > 0)) {
                val tmp: Thread = Thread({
                    kuld(JSONObject()
                        .put("tipus", "jelez")
                        .put("asztalrendelesek", JSONArray().put(asztalrendelesid)))
                }
                , "kdssocket_jelez")
                tmp.setDaemon(true)
                tmp.start()
            }
        }
        catch (it: Exception) {
            globals.hiba(it.message + globals.stacktrace(it))
        }
    }

    // a kapcsolat-ciklus: csatlakozik, belep, vegigolvassa a szerver uzeneteit, bontaskor visszakapcsolodik
    private fun kapcsolatciklus() {
        // Reconnect wait starts at 1 s and doubles after each failed round up to 30 s (1, 2, 4, 8,
        // 16, 30); belepve resets it.
        var varakozas: Long = 1000L
        while (fut && (Thread.currentThread() === kapcsolatszal)) {
            try {
                val b: FruitBeallitas? = App.beallitasok
                // Missing settings yield an empty host, so connect fails and the round falls into
                // the backoff.
                val serverip: String = b?.ertek("serverip") ?: ""
                val apikey: String = b?.ertek("apikey") ?: ""
                val s: Socket = Socket()
                s.connect(InetSocketAddress(serverip, PORT), 3000)
                s.setTcpNoDelay(true)
                val olvaso: BufferedReader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                synchronized(irozar, {
                    // A stop or restart during the 3 s connect makes this thread stale. It then
                    // closes its own socket and returns, so it never installs that socket over the
                    // current one.
                    if (Thread.currentThread() !== kapcsolatszal) {
                        s.close()
                        return
                    }
                    socket = s
                    iro = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
                })
                // Resets both stamps so the timer doesn't judge the new connection by the old
                // one's ping times.
                utolsoping = System.currentTimeMillis()
                utolsovalasz = System.currentTimeMillis()
                kuld(JSONObject().put("tipus", "belep").put("gepid", App.gepid).put("apikey", apikey))
                while (fut && (Thread.currentThread() === kapcsolatszal)) {
                    // null means the server closed the stream; breaking out leads to bont and a
                    // reconnect.
                    val sor: String = olvaso.readLine() ?: break
                    utolsovalasz = System.currentTimeMillis()
                    var u: JSONObject? = null
                    try {
                        u = JSONObject(sor)
                    }
                    catch (e: Exception) {
                        u = null
                    }
                    val msg: JSONObject = u ?: continue
                    when(msg.optString("tipus")) {
                        "belepve" -> {
                            belepve = true
                            varakozas = 1000
                            utolsohiba = ""
                            wdw.socketujracsatlakozas()
                        }
                        "frissit" -> {
                            val tomb: JSONArray? = msg.optJSONArray("asztalrendelesek")
                            // The set merges duplicate ids until the timer takes the batch;
                            // org.json's optLong gives 0 for an entry that isn't a number.
                            synchronized(fuggozar, {
                                if ((tomb != null)) {
                                    var i: Int = 0
                                    while (i < tomb.length()) {
                                        fuggo.add(tomb.optLong(i))
                                        i += 1
                                    }
                                }
                                if (msg.optBoolean("teljes", false)) {
                                    fuggoteljes = true
                                }
                            })
                        }
                        "elutasitva" -> {
                            if ((utolsohiba != "elutasitva")) {
                                globals.hiba("kdssocket: a FruitServer elutasította a belépést (gépazonosító / apikey)")
                            }
                            utolsohiba = "elutasitva"
                            // A rejection waits 60 s before the next try; the doubling after that
                            // sleep caps it at 30 s again.
                            varakozas = 60000
                            break
                        }
                    }
                }
            }
            catch (ex: Exception) {
                val uz: String = ex.message ?: ex.toString()
                // Errors raised after leallit cleared fut aren't logged.
                if (fut && (uz != utolsohiba)) {
                    utolsohiba = uz
                    globals.hiba("kdssocket: " + uz)
                }
            }
            finally {
                // Only the current thread closes the shared socket, so a stale thread can't tear
                // down its successor's connection.
                if (Thread.currentThread() === kapcsolatszal) {
                    bont()
                }
            }
            if (fut) {
                try {
                    Thread.sleep(varakozas)
                }
                catch (e: Exception) {
                }
                varakozas = min(varakozas * 2, 30000L)
            }
            else {
                break
            }
        }
    }

    // pingel, figyeli a valaszt, es kulon szalon feldolgozza a fuggo frissiteseket
    private fun idozitociklus() {
        while (fut && (Thread.currentThread() === idozitoszal)) {
            try {
                Thread.sleep(250L)
                val most: Long = System.currentTimeMillis()
                if (belepve) {
                    if ((most - utolsoping) >= PINGIDO) {
                        utolsoping = most
                        kuld(JSONObject().put("tipus", "ping"))
                    }
                    // a ping ota nincs valasz: bontjuk, a ciklus ujracsatlakozik
                    if ((utolsoping > utolsovalasz) && ((most - utolsoping) > PONGVARAS)) {
                        // Example: with a ping sent at t and no line received by t + 10 s, the
                        // socket is closed and the connection loop reconnects.
                        bont()
                    }
                }
                // Only one processing thread runs at a time; new ids keep collecting in the
                // meantime.
                if (!feldolgozasfut) {
                    var idk: List<Long>? = null
                    var teljes: Boolean = false
                    synchronized(fuggozar, {
                        // At most one batch is taken per OSSZEVONAS. The snapshot and the clear
                        // happen under the lock, so ids arriving later go to the next batch.
                        if ((fuggo.isNotEmpty() || fuggoteljes) && ((most - utolsofeldolgozas) >= OSSZEVONAS)) {
                            idk = ArrayList(fuggo)
                            teljes = fuggoteljes
                            fuggo.clear()
                            fuggoteljes = false
                            utolsofeldolgozas = most
                        }
                    })
                    val lista: List<Long>? = idk
                    if (lista != null) {
                        // Set before the thread starts and cleared in its finally, even when
                        // socketjelzes throws.
                        feldolgozasfut = true
                        val proc: Thread = Thread({
                            try {
                                wdw.socketjelzes(lista, teljes)
                            }
                            catch (ex: Exception) {
                                globals.hiba(ex.message + globals.stacktrace(ex))
                            }
                            finally {
                                feldolgozasfut = false
                            }
                        }
                        , "kdssocket_feldolgozo")
                        proc.setDaemon(true)
                        proc.start()
                    }
                }
            }
            catch (ex: Exception) {
                feldolgozasfut = false
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }
    }

    /**
     * Writes one JSON object per line under irozar so messages from different threads don't
     * interleave. With no writer the message is dropped, and a write failure closes the
     * connection.
     */
    private fun kuld(u: JSONObject) {
        try {
            synchronized(irozar, {
                val w: BufferedWriter = iro ?: return
                w.write(u.toString())
                w.write("\n")
                w.flush()
            })
        }
        catch (e: Exception) {
            bont()
        }
    }

    /**
     * Can be called repeatedly and from any thread. It clears belepve and leaves iro null, so kuld
     * drops messages until the next connection installs a writer.
     */
    private fun bont() {
        try {
            synchronized(irozar, {
                belepve = false
                try {
                    socket?.close()
                }
                catch (e: Exception) {
                }
                socket = null
                iro = null
            })
        }
        catch (e: Exception) {
        }
    }

    companion object {
        const val PORT: Int = 8085

        // a ping kuldesenek idokoze (ms)
        private const val PINGIDO: Long = 15000L

        // ennyi ms utan bontunk, ha a pingre nem jott valasz
        private const val PONGVARAS: Long = 10000L

        // ennyi ms-onkent dolgozzuk fel az osszegyult frissiteseket
        private const val OSSZEVONAS: Long = 1000L
    }
}
