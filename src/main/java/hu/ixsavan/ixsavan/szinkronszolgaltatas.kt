/*
 * Runs a foreground service with an ongoing low-importance notification and holds CPU and Wi-Fi
 * wake locks for its whole lifetime. onCreate starts a worker thread for App.betoltes. The
 * companion keeps the live instance in peldany, which is set in onCreate and cleared in onDestroy.
 * This lets ertesitesfrissit rebuild the notification from outside, and it does nothing when no
 * service is running. The notification text is chosen from App.szinkronszerv, szinkron's progress
 * fields and the online state each time ertesites is called.
 */
package hu.ixsavan.ixsavan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Előtérben futó szolgáltatás, ami a szinkront akkor is életben tartja,
 * ha az app háttérben van.
 */
class szinkronszolgaltatas : Service()
{
    companion object
    {
        const val csatornaid = "szinkron"
        const val ertesitesid = 1

        /** A futó szolgáltatás – az értesítés frissítéséhez (online/offline állapot). */
        @Volatile
        var peldany: szinkronszolgaltatas? = null

        // startForegroundService requires the service to call startForeground soon after it
        // starts, which onCreate does straight away.
        fun indit(context: Context)
        {
            context.startForegroundService(
                Intent(context, szinkronszolgaltatas::class.java))
        }

        // Posting under the same ertesitesid replaces the existing notification instead of adding
        // a new one, and any failure is swallowed so callers never see an exception.
        fun ertesitesfrissit()
        {
            val sz = peldany ?: return
            try
            {
                val nm = sz.getSystemService(NotificationManager::class.java)!!
                nm.notify(ertesitesid, sz.ertesites())
            }
            catch (_: Exception)
            {
            }
        }
    }

    // A szolgáltatás élete alatt fogva tartott ébrentartó zárak (CPU és Wi-Fi).
    private var cpuebren: PowerManager.WakeLock? = null
    /**
     * Stays null when no WifiManager is available, which is why onDestroy checks it with a safe
     * call.
     */
    private var wifiebren: WifiManager.WifiLock? = null

    override fun onCreate()
    {
        super.onCreate()
        peldany = this

        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only once; later starts reuse it, and IMPORTANCE_LOW keeps it
        // silent.
        if (nm.getNotificationChannel(csatornaid) == null)
        {
            val csatorna = NotificationChannel(
                csatornaid, "Szinkron", NotificationManager.IMPORTANCE_LOW)
            csatorna.setShowBadge(false)
            nm.createNotificationChannel(csatorna)
        }
        // The three-argument startForeground with a service type exists only from Android Q, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(ertesitesid, ertesites(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        else
        {
            startForeground(ertesitesid, ertesites())
        }

        // Ébrentartási zárak fogva tartása a szolgáltatás élettartamára,
        // referenciaszámlálás nélkül: az onDestroy egyetlen release-zel elengedi.
        try
        {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val z = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxsaVan:szinkron")
            // Without reference counting, the single release in onDestroy frees the lock however
            // many times it was acquired.
            z.setReferenceCounted(false)
            // Acquired without a timeout, so the lock is held until onDestroy releases it.
            z.acquire()
            cpuebren = z
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager?
            val wz = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IxsaVan:szinkron")
            if (wz != null)
            {
                wz.setReferenceCounted(false)
                wz.acquire()
            }
            wifiebren = wz
        }
        catch (e: Exception)
        {
            // If a lock cannot be taken, the service keeps running without it and only the error
            // is logged.
            globals.hiba("szinkronszolgaltatas ebrentartas: " + e.message)
        }

        // Az adatok betöltése külön szálon.
        Thread({
            App.betoltes()
            // Házhozszállítás: Wolt-állapotok (szinkronnal érkeznek) és időzített rendelések
            hazhozwolt.indit()
            hazhoz_netpincer_sync2.indit()
            // Ha nincs splash, de az aktuális állapot még „splash", háttér állapotra váltunk.
            if (App.splash == null && globals.aktstack == "splash")
            {
                globals.aktstack = "hatter"
            }
        }, "szinkronszolgaltatas").start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // START_STICKY asks the system to recreate the service after killing it, and the intent,
        // possibly null then, is ignored.
        return Service.START_STICKY
    }

    override fun onDestroy()
    {
        // Cleared first, so ertesitesfrissit stops reaching this instance while it is being torn
        // down.
        peldany = null
        try
        {
            if (cpuebren?.isHeld == true)
            {
                cpuebren?.release()
            }
            if (wifiebren?.isHeld == true)
            {
                wifiebren?.release()
            }
        }
        catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is used only by starting it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun ertesites(): Notification
    {
        val szerv = App.szinkronszerv
        // Order of checks, for example: no server gives "Indul...", any non-negative
        // allapotszazalek shows allapotszoveg even when online, and otherwise onlinee() == 1 gives
        // the online text.
        val spdragacs: String =
        if (szerv == null)
        {
            "Indul..."
        }
        else if (szinkron.allapotszazalek >= 0)
        {
            szinkron.allapotszoveg
        }
        else if (szerv.onlinee() == 1)
        {
            "Online - szerver: " + (App.beallitasok?.ertek("serverip") ?: "")
        }
        else
        {
            "Offline - a kassza helyben dolgozik, a szinkron újrapróbálkozik"
        }

        val megnyit = Intent(this, splash::class.java)
        // SINGLE_TOP reuses the splash activity if it is already on top instead of stacking
        // another copy.
        megnyit.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pi = PendingIntent.getActivity(
            this, 0, megnyit, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val ertesites = Notification.Builder(this, csatornaid)
            .setContentTitle("IxsaVan szinkron")
            .setContentText(spdragacs)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
        return ertesites
    }
}
