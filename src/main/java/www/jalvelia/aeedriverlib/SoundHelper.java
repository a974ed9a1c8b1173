/*
 * Plays short raw sounds through SoundPool, keeping pools per resource id in a shared table;
 * initSounds must run first, because playSound does nothing until a context is stored.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Dictionary;
import java.util.Hashtable;

public class SoundHelper {

    static final Dictionary<Integer, SoundPool> soundPools = new Hashtable<>();
    static Context mContext = null;

    public static void initSounds(Context context) {
        mContext = context;
        SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(context, R.raw.notice, 1);
        soundPools.put(R.raw.notice, soundPool);
    }


    public static void playSound(int raw_Res) {
        if (mContext == null) return;
        try {
            SoundPool soundPool = soundPools.get(raw_Res);
            // A resource that initSounds did not load gets a new pool, which is not added to the
            // table.
            if (soundPool == null) {
                soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
                soundPool.load(mContext, raw_Res, 1);
            }
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Sounds play only in normal ringer mode, so silent and vibrate modes stay quiet.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                // Plays sample id 1 at full left and right volume, with no loop and at normal
                // rate.
                soundPool.play(1, 1, 1, 0, 0, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void playNotice() {
        playSound(R.raw.notice);
    }
}
