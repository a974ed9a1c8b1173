/*
 * Handles an answer value: 1 opens the system overlay-permission screen for this package, and any
 * other value does nothing.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class OverlaykeresLambda(private val form: FruitForm) : (Int) -> Unit {
    override fun invoke(valasz: Int) {
        if (valasz == 1)
            try { // Ha a gombra rámennek, akkor elindítjuk a megfelelő rendszerbeállítást.
                form.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + form.getPackageName())))
            } catch (e : Exception) {
                // If the launch throws, the message and stack trace go to globals.hiba instead of
                // crashing.
                globals.hiba(e.message + globals.stacktrace(e))
            }
    }
}
