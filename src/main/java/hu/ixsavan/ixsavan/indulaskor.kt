/*
 * Starts the sync service through szinkronszolgaltatas.indit after the device boots or this app is
 * updated; other actions are ignored.
 */
package hu.ixsavan.ixsavan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class indulaskor: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val muvelet = intent?.action ?: return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(muvelet) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(muvelet))
            szinkronszolgaltatas.indit(context)
    }
}
