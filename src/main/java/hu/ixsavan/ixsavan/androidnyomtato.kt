/*
 * Detects and drives a built-in Sunmi receipt printer through the vendor's bound service.
 * kapcsolat binds once and polls for the service that the callback delivers, and the other methods
 * share that service and their results through volatile fields; onDisconnected clears them so the
 * next call binds again. felismeres runs once on a background thread, sets modul to 1 or 2 and
 * papir, and inserts a matching printer row into the database. kuld sends raw bytes once per copy
 * through the buffered path, falls back to kozvetlen when the buffer commit never reports back,
 * and leaves the reason in hiba on failure.
 */
package hu.ixsavan.ixsavan

import android.os.RemoteException
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Androidon beépített (Sunmi) nyomtató kezelése.
 * A nyomtatóhoz a gyártói szolgáltatáson keresztül lehet hozzáférni.
 */
object androidnyomtato {

    /** A felismerés állapota: 0 = ismeretlen, 1 = van beépített nyomtató, 2 = nincs */
    @Volatile
    var modul: Int = 0

    /** Az utolsó hibaüzenet a nyomtató kezeléséről */
    @Volatile
    var hiba: String = ""

    /** A beépített nyomtató papírszélessége mm-ben (58 vagy 80) */
    @Volatile
    var papir: Int = 0

    /**
     * Set when detection starts so that a second felismeres call returns early; nothing clears it,
     * so detection is not retried.
     */
    @Volatile
    private var felismeresfut: Boolean = false
    /**
     * True after bindService succeeded, so kapcsolat does not bind again while waiting;
     * onDisconnected resets it.
     */
    @Volatile
    private var kotve: Boolean = false
    /**
     * Filled by the binding callback; null means not yet connected or disconnected.
     */
    @Volatile
    private var szolgaltatas: SunmiPrinterService? = null

    /**
     * The service arrives here asynchronously, which is why kapcsolat polls szolgaltatas instead
     * of using the bind result.
     */
    private val visszahivas = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            szolgaltatas = service
        }

        override fun onDisconnected() {
            szolgaltatas = null
            kotve = false
        }
    }

    /** Visszaadja a nyomtató szolgáltatást, szükség esetén hozzákötődik és legfeljebb 3 mp-ig vár rá */
    private fun kapcsolat(): SunmiPrinterService? {
        // Read once into a local so a concurrent disconnect cannot null it between the check and
        // the return.
        val meglevo = szolgaltatas
        if (meglevo != null) {
            return meglevo
        }
        try {
            if (!kotve) {
                // A false result means the vendor service could not be bound, so the wait below is
                // skipped.
                kotve = InnerPrinterManager.getInstance().bindService(App.context.applicationContext, visszahivas)
                if (!kotve) {
                    hiba = "A készüléken nincs Sunmi nyomtató szolgáltatás"
                    return null
                }
            }
            // 30 polls of 100 ms give the 3 second upper bound; the loop ends early once
            // onConnected sets szolgaltatas.
            var ido = 0
            while (szolgaltatas == null && ido < 30) {
                Thread.sleep(100)
                ido++
            }
        } catch (ex: Exception) {
            hiba = "A készüléken nincs Sunmi nyomtató szolgáltatás"
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        // A timeout with no earlier message gets its own text, so callers can tell a missing
        // service from a silent one.
        if (szolgaltatas == null && hiba == "") {
            hiba = "A nyomtató szolgáltatás nem válaszol"
        }
        return szolgaltatas
    }

    /**
     * The unknown state 0 counts as having a printer, so the type stays listed until detection
     * ends with 2.
     */
    fun vannyomtato(): Boolean = modul != 2

    /**
     * SQL-részletet ad vissza, ami kizárja a beépített nyomtatót a beállítások listájából,
     * ha nincs ilyen a készüléken.
     */
    fun listaszuro(): String = if (vannyomtato()) "" else " AND IFNULL(tipus, 1) <> 4"

    /**
     * Háttérszálon felismeri a beépített nyomtatót; ha létezik, automatikusan beregisztrálja
     * a „Beépített nyomtató" nevű nyomtatót. Csak egyszer fut le.
     */
    fun felismeres() {
        // Returns when detection has finished or is already running.
        if (modul != 0 || felismeresfut) {
            return
        }
        felismeresfut = true
        Thread(Runnable {
            try {
                // Can block for up to 3 seconds, which is why detection runs on its own thread.
                var p = kapcsolat()
                if (p == null) {
                    modul = 2
                    return@Runnable
                }
                var allapot = 505 //Nincs nyomtató, ha a lekérdezés hibát dob
                try {
                    allapot = p.updatePrinterState()
                } catch (_ex: Exception) {
                }
                // allapotszoveg reports 505 as no printer; modul 2 also makes listaszuro hide type
                // 4 printers.
                if (allapot == 505) {
                    modul = 2
                    return@Runnable
                }
                // Stays 58 mm when the paper query throws or reports any value other than 2.
                var szelesseg = 58
                try {
                    if (p.printerPaper == 2) { //80mm
                        szelesseg = 80
                    }
                } catch (_ex: Exception) {
                }
                // Must be set before automatikussor, which derives the line width from papir.
                papir = szelesseg
                modul = 1
                hiba = ""
                automatikussor()
            } catch (ex: Exception) {
                // Exceptions here, including database errors from automatikussor, are only logged.
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }, "androidnyomtato").start()
    }

    private fun automatikussor() {
        // 80 mm maps to 48 characters per line and any other width to 32, so 58 mm gives 32.
        var papir_chars = if ((papir == 80)) 48 else 32
        var DB2 = adatbazis.kapcsolat()
        //Ha már létezik beépített nyomtató ezzel a karakterszámmal, akkor nem adjuk hozzá
        var s = adatbazis.ExecuteScalar(DB2, "SELECT COUNT(*) FROM printer WHERE IFNULL(tipus, 1) = 4 AND IFNULL(karakterszam, 0) = ?", papir_chars)
        // A null or non-numeric count is treated as 0, so a row is then inserted.
        var van = if (s != null) (s).toLongOrNull() else 0L
        // The duplicate check is per character width, so a 58 mm row and an 80 mm row can both
        // exist.
        if (((van ?: 0L))>0L) {
            return
        }
        var params = emptyArray<Any>().toMutableList()
        // The new id is one above the value globals.maxid returns for the printer table.
        var new_printerid = globals.maxid("printer", DB2) + 1L

        params.add(new_printerid)
        // The name carries the width, e.g. papir 80 gives "Beépített nyomtató 80mm", and is passed
        // through App.ekezetconvert_vissza before it is stored.
        params.add(App.ekezetconvert_vissza("Beépített nyomtató "+((papir))+"mm"))
        params.add(papir_chars)

        // Type 4 is the value listaszuro filters on; margin, ip and the line-count columns get
        // fixed values.
        adatbazis.ExecuteNonQuery(DB2, "INSERT INTO printer (printerid, printernev, tipus, margo, ip, vege_sor_szam, eleje_sor_szam, karakterszam) VALUES (?, ?, 4, 0, null, 0, 0, ?)", *params.toTypedArray())
    }

    /** Utolsó mentsvár nyomtatáshoz: a pufferelés kihagyásával küldi az adatot */
    @Throws(RemoteException::class, InterruptedException::class)
    private fun kozvetlen(s: SunmiPrinterService, adat: ByteArray): Boolean {
        // Released by either a run result or a raised exception, so the await ends on whichever
        // comes first.
        var kesz = CountDownLatch(1)
        var futott = false
        s.sendRAWData(adat, object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {
                futott = isSuccess
                kesz.countDown()
            }

            override fun onReturnString(result: String?) {
            }

            override fun onRaiseException(code: Int, msg: String?) {
                hiba = msg ?: "Nyomtató hiba ("+((code))+")"
                kesz.countDown()
            }

            override fun onPrintResult(code: Int, msg: String?) {
            }
        })
        // After a 20 second timeout the printer state is not queried.
        if (!kesz.await(20, TimeUnit.SECONDS)) {
            hiba = "A nyomtató nem válaszolt"
            return false
        }
        val allapot = s.updatePrinterState()
        // Success needs both a positive run result and state 1; a positive run with state 4 still
        // fails with "Kifogyott a papír".
        if ((futott) && (allapot == 1)) {
            return true
        }
        // A state message replaces any callback message; the generic text is used only when
        // nothing has set hiba.
        if (allapot != 1) {
            hiba = allapotszoveg(allapot)
        } else if (hiba == "") {
            hiba = "A nyomtató nem hajtotta végre a nyomtatást"
        }
        return false
    }

    private fun allapotszoveg(allapot: Int): String {
        // Unknown codes keep their number in the text, e.g. 12 gives "Nyomtató hiba (12)".
        return when (allapot) {
            2 -> "A nyomtató indul"
            3 -> "Nyomtató kommunikációs hiba"
            4 -> "Kifogyott a papír"
            5 -> "A nyomtató túlmelegedett"
            6 -> "Nyitva van a nyomtató fedele"
            7, 8 -> "Vágókés hiba"
            9 -> "Nincs fekete jel"
            505 -> "Nincs nyomtató"
            507 -> "Nyomtató frissítés sikertelen"
            else -> "Nyomtató hiba (" + allapot + ")"
        }
    }

    /**
     * Elküldi a nyers adatot a beépített nyomtatónak peldany példányban (legalább egyben).
     * Sikertelenség esetén a hiba mezőben van az ok.
     */
    fun kuld(adat: ByteArray, peldany: Int): Boolean {
        // Cleared first so the callbacks and checks below can tell whether this call has already
        // set a message.
        hiba = ""
        try {
            // When this returns null, the message kapcsolat set stays in hiba.
            val p = kapcsolat() ?: return false
            var allapot = p.updatePrinterState()
            // Any state other than 1 stops before sending; e.g. 6 reports the open cover.
            if (allapot != 1) {
                hiba = allapotszoveg(allapot)
                return false
            }
            // Zero or negative counts still print one copy.
            var példányok = max(1, peldany)
            for (i in 0 until példányok) {
                // lefutott opens on the first callback of any kind; kesz opens only when the print
                // result or a failure is known.
                var kesz = CountDownLatch(1)
                var lefutott = CountDownLatch(1)
                var eredmeny = false
                var futott = false
                //Pufferelt mód; a buffert hiba esetén is el kell hagyni (exitPrinterBuffer)
                p.enterPrinterBuffer(true)
                p.sendRAWData(adat, null)
                p.commitPrinterBufferWithCallback(object : InnerResultCallback() {
                    override fun onRunResult(isSuccess: Boolean) {
                        futott = isSuccess
                        if ((!isSuccess) && (hiba == "")) {
                            hiba = "A nyomtató nem hajtotta végre a nyomtatást"
                        }
                        lefutott.countDown()
                        if (!isSuccess) { //Hiba esetén nem várunk a nyomtatás eredményére
                            kesz.countDown()
                        }
                    }

                    override fun onReturnString(result: String?) {
                    }

                    override fun onRaiseException(code: Int, msg: String?) {
                        hiba = msg ?: "Nyomtató hiba ("+((code))+")"
                        lefutott.countDown()
                        kesz.countDown()
                    }

                    override fun onPrintResult(code: Int, msg: String?) {
                        // Only print result code 0 counts as success.
                        eredmeny = code == 0
                        if (!eredmeny) {
                            hiba = msg ?: "Nyomtató hiba ("+((code))+")"
                        }
                        lefutott.countDown()
                        kesz.countDown()
                    }
                })
                // With no callback within 20 seconds, the buffer is abandoned and the same data is
                // resent directly; a successful resend moves on to the next copy.
                if (!lefutott.await(20, TimeUnit.SECONDS)) {
                    //A nyomtató nem válaszol: mentsvárnak a közvetlen mód
                    try {
                        p.exitPrinterBuffer(false)
                    } catch (_ex: Exception) {
                    }
                    if (!kozvetlen(p, adat)) { //A kozvetlen() nem hívja a buffer exitjét
                        return false
                    }
                    continue
                }
                //Ha a nyomtatás eredménye rövid várakozás után sem érkezik meg, a nyomtató állapota dönt
                if ((kesz.count>0L) && (!kesz.await(8, TimeUnit.SECONDS))) {
                    eredmeny = futott && (p.updatePrinterState() == 1)
                }
                try {
                    // The buffer is left on both the success and failure paths of the buffered
                    // send.
                    p.exitPrinterBuffer(false)
                } catch (_ex: Exception) {
                }
                if (!eredmeny) {
                    // The state is read again so a hardware cause such as an empty paper roll
                    // replaces the callback message; with state 1 the callback message stays.
                    var uj = p.updatePrinterState()
                    if (uj != 1) {
                        hiba = allapotszoveg(uj)
                    }
                    return false
                }
            }
            return true
        } catch (ex: Exception) {
            // A more specific callback message is kept; the exception text is used only when hiba
            // is still empty.
            if (hiba == "") {
                hiba = ex.message ?: "Nyomtató hiba"
            }
            globals.hiba(ex.message + globals.stacktrace(ex))
            return false
        }
    }
}
