/*
 * Runs the NTAK marking steps in the background: indit starts one daemon thread that calls jelol
 * every minute. Each round runs the three marking steps in a fixed order on one connection.
 */
package hu.ixsavan.ixsavan

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** A számlák NTAK-jelölését (NtakkuldTimer1/2/3) futtatja percenként. NTAK-küldő nincs a programban. */
object ntak {
    private var idozito: ScheduledExecutorService? = null

    @Synchronized
    fun indit() {
        // Repeated calls keep the first scheduler, so at most one marking thread exists.
        if (idozito != null) return
        idozito = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ntak").apply { isDaemon = true } }
        // The first run is 60 s after start. Each later run starts 60 s after the previous one
        // finishes, so runs never overlap.
        idozito!!.scheduleWithFixedDelay({ jelol() }, 60, 60, TimeUnit.SECONDS)
    }

    fun jelol() {
        // Errors are caught here because an exception escaping a scheduleWithFixedDelay task would
        // cancel every later run.
        try {
            val b = App.beallitasok ?: return
            val DB2 = adatbazis.kapcsolat()
            // A házhozszállítás saját NTAK-azonosítóval a 16-os helyszínt kiveszi a jelölésből.
            NtakkuldTimer1(b.ertek("ntakazonhazhoz") != "" && b.ertek("ntakprovideridhazhoz") != "", DB2)()
            NtakkuldTimer2(DB2)()
            NtakkuldTimer3(DB2)()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
