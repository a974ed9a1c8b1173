/*
 * Base activity that keeps windows full-screen with the screen on, switches activities without
 * animation and logs finish calls together with their callers. Touch and key events refresh a
 * shared timestamp. While an activity is resumed, a main-thread runnable checks that timestamp
 * every 15 seconds and calls tetlenkilepes once the idletimer setting is exceeded. onStart and
 * onStop count visible activities, and a top-level helper shows dialogs with hidden system bars.
 */
package hu.ixsavan.ixsavan

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

open class FruitForm : AppCompatActivity() {

    /** Tétlenség után kilépteti a felhasználót a bejelentkező képernyőre. */
    open fun tetlenkilepes() {
        // MainWindow skips this; CLEAR_TOP closes the activities above an existing MainWindow.
        if (this !is MainWindow) startActivity(Intent(this, MainWindow::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
    /**
     * Subclasses return false to veto the idle logout.
     */
    open fun tetlenkilephet(): Boolean = true

    private val tetlenkezelo = Handler(Looper.getMainLooper())
    private val tetlenfigyelo = object : Runnable {
        override fun run() {
            try {
                val perc = App.beallitasok?.idletimer ?: 0
                // Example: an idletimer of 5 gives 300000 ms. The logout also needs a logged-in
                // user (userid not -1) and msg.vannyitott returning false.
                if (perc > 0 && globals.userid != -1L &&
                    SystemClock.elapsedRealtime() - utolsotevekenyseg >= perc * 60_000L &&
                    // Nyitott üzenetablak mellett nem lép ki tétlenség miatt.
                    !msg.vannyitott(this@FruitForm) &&
                    tetlenkilephet()
                ) {
                    // Resetting the timestamp first stops a later check from firing again at once.
                    // The return skips reposting, so polling stays off until the next onResume.
                    tevekenyseg()
                    tetlenkilepes()
                    return
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
            // Reached on every path except logout, including after a logged exception.
            tetlenkezelo.postDelayed(this, 15_000)
        }
    }

    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        tevekenyseg()
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        tevekenyseg()
        return super.dispatchKeyEvent(event)
    }

    /** A nézetek a layoutban mindig megvannak. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs both before and after super.onCreate; onResume and onWindowFocusChanged apply it
        // again.
        teljeskepernyo()
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        teljeskepernyo()
    }

    override fun onResume() {
        super.onResume()
        // Set before the check is posted; onPause clears it only if no newer activity has replaced
        // it.
        elol = this
        vevokijelzo.csatol(this)
        // Removing first keeps at most one pending check per activity, even when onResume repeats.
        tetlenkezelo.removeCallbacks(tetlenfigyelo)
        tetlenkezelo.postDelayed(tetlenfigyelo, 15_000)
        // A billentyűzet alapból rejtve marad.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            (window.attributes.softInputMode and
                android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) or
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        teljeskepernyo()
        aeeszerver.ellenoriz(this)
    }

    override fun onStart() {
        super.onStart()
        // Only the first activity to become visible, as the counter goes from 0 to 1, calls
        // App.szinkronszerv?.eloterbe().
        if (lathatoablakok++ == 0) App.szinkronszerv?.eloterbe()
    }

    override fun onStop() {
        // Keeps the counter from going below zero.
        if (lathatoablakok > 0) lathatoablakok--
        super.onStop()
    }

    override fun onPause() {
        // Identity check: another activity's onResume may already have claimed elol.
        if (elol === this) elol = null
        tetlenkezelo.removeCallbacks(tetlenfigyelo)
        try {
            // Billentyűzet elrejtése és a fókusz törlése.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            currentFocus?.clearFocus()
        } catch (_: Exception) {}
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) teljeskepernyo()
    }

    override fun startActivity(intent: Intent?) {
        // A null intent is passed on unchanged; zero transitions also cancel the default
        // animation.
        super.startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        super.startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), options)
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        // The Throwable is only logged, never thrown, so the log carries the caller's stack trace.
        android.util.Log.w("IxsaVan", "finish: " + javaClass.simpleName,
            Throwable("hívó"))
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
    override fun finishAffinity() {
        android.util.Log.w("IxsaVan", "finishAffinity: " + javaClass.simpleName,
            Throwable("hívó"))
        super.finishAffinity()
    }
    override fun onDestroy() {
        vevokijelzo.lecsatol(this)
        android.util.Log.w("IxsaVan", "onDestroy: " + javaClass.simpleName + " isFinishing=" + isFinishing)
        super.onDestroy()}

    companion object {
        /** Az éppen előtérben lévő ablak. */
        @JvmField @Volatile var elol: FruitForm? = null

        private var lathatoablakok = 0
        /**
         * Shared by every FruitForm, so activity in any window postpones the idle logout;
         * elapsedRealtime is unaffected by wall-clock changes.
         */
        @JvmField @Volatile var utolsotevekenyseg: Long = android.os.SystemClock.elapsedRealtime()
        fun tevekenyseg() { utolsotevekenyseg = android.os.SystemClock.elapsedRealtime() }
    }

    fun teljeskepernyo() {
        // Lets content draw behind the bars, hides the status and navigation bars, and lets a
        // swipe reveal them temporarily.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val vezerlo = WindowCompat.getInsetsController(window, window.decorView)
        vezerlo.hide(WindowInsetsCompat.Type.systemBars())
        vezerlo.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/**
 * A dialógust elrejtett rendszersávokkal jeleníti meg, és visszafelé is
 * rejtve tartja őket.
 */
fun teljeskepernyosmutat(d: Dialog) {
    // Without a window there is nothing to configure, so the dialog is only shown.
    val w = d.window ?: run { d.show(); return }
    // Megjelenítés közben az ablak nem fókuszálható.
    w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
               WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    d.show()

    val decor = w.decorView
    @Suppress("DEPRECATION")
    val rejtett = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    // The bars are hidden after show(), then focusability is restored so the dialog can receive
    // input.
    decor.systemUiVisibility = rejtett
    w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    // Ha a navigációs sáv előjön, kis késleltetéssel újra elrejtjük.
    @Suppress("DEPRECATION")
    decor.setOnSystemUiVisibilityChangeListener { lathato ->
        if ((lathato and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            // Example: if a swipe brings the navigation bar back, the hidden flags are reapplied
            // 1500 ms later.
            decor.postDelayed({ decor.systemUiVisibility = rejtett }, 1500)
        }
    }

    // A fókusz visszatérésekor újra elrejtjük a sávokat.
    decor.viewTreeObserver.addOnWindowFocusChangeListener { fokusz ->
        if (fokusz) decor.systemUiVisibility = rejtett
    }
}
