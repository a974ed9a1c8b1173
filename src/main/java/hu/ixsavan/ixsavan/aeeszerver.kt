/*
 * Keeps at most one binding to the local driver service, pointed at the app's files/aee folder,
 * and treats the presence of AEEConfig.xml there as the on switch. ellenoriz binds on demand from
 * a window, while ujraindit drops any binding, binds again and polls the configured listen port
 * until it answers. The kapcsolat field is both the "already bound" flag and the handle needed to
 * unbind, so it is set only after bindService succeeds.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import www.jalvelia.aeedriverlib.AEEService
import www.jalvelia.aeedriverlib.ServiceConfig
import java.io.File

/** Az AEE driver szolgáltatás (AEEService) indítása; a konfigurációja a files/aee mappában van. */
object aeeszerver {
    /**
     * Null means no binding is held; indit and ujraindit change it only under this object's
     * monitor.
     */
    private var kapcsolat: ServiceConnection? = null

    private fun mappa(ctx: Context) = File(ctx.filesDir, "aee")

    /** A helyi driver be van kapcsolva, ha van konfigurációja (AEEConfig.xml). */
    fun bekapcsolva(ctx: Context): Boolean = File(mappa(ctx), "AEEConfig.xml").exists()

    /** Elindítja a drivert, ha be van kapcsolva és még nem fut. */
    fun ellenoriz(ablak: Activity) {
        try {
            // Binds with the application context, so the binding does not end with this window.
            if (kapcsolat == null && bekapcsolva(ablak)) indit(ablak.applicationContext)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Synchronized
    private fun indit(ctx: Context): Boolean {
        // Checked again under the lock, so two callers that both passed ellenoriz's unlocked test
        // bind only once.
        if (kapcsolat != null) return true
        val k = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val i = Intent(ctx, AEEService::class.java).putExtra(AEEService.STORAGE_PATH, mappa(ctx).absolutePath)
        // On a failed bind kapcsolat stays null, so a later ellenoriz call tries again.
        if (!ctx.bindService(i, k, Context.BIND_AUTO_CREATE)) return false
        kapcsolat = k
        return true
    }

    /** Leállítja és újraköti a drivert, majd legfeljebb 10 mp-ig várja, hogy figyeljen a portján. */
    fun ujraindit(ctx: Context): Boolean {
        try {
            if (!bekapcsolva(ctx)) return false
            val app = ctx.applicationContext
            // Unbind, clear and rebind run under one lock so indit cannot see a half-reset state.
            synchronized(this) {
                kapcsolat?.let { app.unbindService(it) }
                kapcsolat = null
                if (!indit(app)) return false
            }
            val port = ServiceConfig.getInstance(app, mappa(app).absolutePath).listenPort
            // 20 tries of 500 ms each give the 10 second limit; a timeout falls through to false.
            for (i in 0 until 20) {
                if (ServiceConfig.isServiceRunning(port)) return true
                Thread.sleep(500)
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return false
    }
}
