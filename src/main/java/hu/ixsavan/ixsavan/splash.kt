/*
 * Runs the launch screen: it shows the logo, asks for notification permission on API 33 and above,
 * starts the sync service and the server check, and measures the device clock against server time
 * on a separate thread. load() then starts a one-second tick on the main looper and runs
 * App.betoltes() on a background thread. Once more than five ticks have passed and App.betoltve()
 * is true, the tick either keeps running a first sync on a worker thread or stops itself and opens
 * register or MainWindow. App.splash points at the live instance until onDestroy clears it.
 */
package hu.ixsavan.ixsavan

import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class splash: FruitForm() {
    /**
     * Counts ticks since load() reset it; the checks need more than 5, so the earliest switch
     * happens on the sixth tick, about six seconds in.
     */
    var masodperc = 0
    var tipus = 0 //0: sima induláskor, 1: csak betöltés kell
    /**
     * load() resets this to 0 when tipus is 1, and the tick only tests it for being positive in
     * that mode.
     */
    var sikeresszinkron: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        // onDestroy clears this only while it still points at this instance, so a newer splash
        // that registered later is left in place.
        App.splash = this

        val logo = findViewById<ImageView>(R.id.logo)
        try {
            val kep = ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources, R.raw.hatalmas_fruit_windows))
            logo.setImageDrawable(kep)
            if (kep is AnimatedImageDrawable) (kep as AnimatedImageDrawable).start()
        }
        catch (ex: Exception) {
            // A decode failure is only reported; the screen carries on without the logo.
            globals.hiba("splash logo: ${ex.message}")
        }

        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        szinkronszolgaltatas.indit(this)
        aeeszerver.ellenoriz(this)

        // Runs on its own thread because the HTTP call blocks for up to two 5-second timeouts.
        Thread({ datumido() }, "datumido").start()

        load()
    }

    /**
     * Bound to the main looper, so the tick runs on the UI thread and may start activities and
     * call finish().
     */
    private val timer1: Handler = Handler(Looper.getMainLooper())
    /**
     * Gate for the tick: clearing it stops the next repost even if a callback is already queued.
     */
    private var timer1fut = false
    override fun onDestroy() {
        // Drops any queued tick so it cannot fire on a destroyed activity.
        timer1.removeCallbacks(timer1_Tick)
        timer1fut = false
        if (App.splash == this) App.splash = null
        super.onDestroy()
    }
    private val timer1_Tick: Runnable = object: Runnable {
        override fun run() {
            if (!timer1fut) return
            try {
                var kellregisztracio = true
                masodperc++
                val bb = App.beallitasok
                // While a server IP is set and a first sync or cloud load is running, the tick
                // keeps calling elsoszinkron() and keeps polling instead of leaving.
                if (tipus == 0 && masodperc > 5 && App.betoltve() && bb != null && bb.ertek("serverip") != ""
                   && (szinkron.elsoszinkronfolyik() || szinkron.felholetoltesfolyik())) {
                    elsoszinkron()
                }
                else if (tipus == 0 && masodperc > 5 && App.betoltve()) {
                    timer1fut = false
                    val b = App.beallitasok
                    // Example: serial "A" with apikey "" goes to MainWindow; serial "A", apikey
                    // "K" and serverip "" goes to register; an empty serial always goes to
                    // register; null settings go to MainWindow.
                    if (b == null || (b.ertek("serial") != "" && (b.ertek("apikey") == "" || b.ertek("serverip") != ""))) kellregisztracio = false
                    startActivity(Intent(this@splash, if (kellregisztracio) register::class.java else MainWindow::class.java))
                    // Finishing keeps the splash off the back stack, and the return skips the
                    // repost below.
                    finish()
                    return
                }
                else if (tipus == 1 && masodperc > 5 && sikeresszinkron > 0) {
                }
            }
            catch (ex: Exception) {
                // Exceptions are reported and the tick is still reposted, so one failed check does
                // not stop polling.
                globals.hiba("${ex.message}${globals.stacktrace(ex)}")
            }
            if (timer1fut) timer1.postDelayed(this, 1000)
        }
    }

    fun load() {
        globals.aktstack = "splash"
        try {
            masodperc = 0
            timer1fut = true
            // The first tick fires one second after load(), with masodperc starting at 0.
            timer1.postDelayed(timer1_Tick, 1000)

            // Loading runs off the UI thread, and the tick polls App.betoltve() to see when it has
            // finished.
            Thread({ App.betoltes() }, "betoltes").start()

            if (szinkron.elsoszinkronfolyik() || szinkron.felholetoltesfolyik()) szinkron.allapot("Párosítás: első szinkron előkészítése...", 0.0)

            if (tipus == 1) sikeresszinkron = 0
        }
        catch (ex: Exception) {
            globals.hiba("${ex.message}${globals.stacktrace(ex)}")
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every splash instance. It is volatile because
         * the main-thread tick reads it and the worker thread clears it.
         */
        @Volatile private var elsoszinkronfut = false
        fun datumido() {
            var curTime: String

            try {
                // Szerveridő lekérése
                try {
                    val request2 = java.net.URL(globals.felhocim() + "app20/curtime.php").openConnection() as java.net.HttpURLConnection
                    request2.requestMethod = "GET"
                    request2.connectTimeout = 5000
                    request2.readTimeout = 5000
                    val ki = java.io.ByteArrayOutputStream()
                    try {
                        request2.inputStream.use { it.copyTo(ki) }
                    } finally {
                        request2.disconnect()
                    }
                    // The body is read as ISO-8859-1 text, trimmed, and must match yyyy-MM-dd
                    // HH:mm:ss for the parse below.
                    curTime = String(ki.toByteArray(), Charsets.ISO_8859_1).trim()
                } catch (ex2: Exception) {
                    curTime = ""
                    Log.w("PosApp", "datumido: ${ex2}")
                }
                // When the request fails, the method returns here and globals.idoelteres keeps its
                // previous value.
                if (curTime.isEmpty()) return
                val cal = Calendar.getInstance()
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // A string that does not parse throws here and is only logged by the outer catch.
                val date: Date = dateFormat.parse(curTime)!!
                cal.time = date
                // Shifts the server time by whole hours chosen by the App.alappenznem string: +3
                // for " AED", +1 for " Ron", +7 for " Yen", and nothing for any other value.
                if (App.alappenznem == " AED") cal.add(Calendar.HOUR, 3)
                else if (App.alappenznem == " Ron") cal.add(Calendar.HOUR, 1)
                else if (App.alappenznem == " Yen") cal.add(Calendar.HOUR, 7)
                //Tablet idő mínusz szerver idő
                val elteres = System.currentTimeMillis() - (cal.timeInMillis)
                // Positive when the tablet is ahead: a tablet at 12:00:30 against a server at
                // 12:00:00 gives 30000.
                globals.idoelteres = elteres
                // Only a gap of more than 60 s is reported, e.g. -90000 ms becomes "-90 mp".
                if (Math.abs(elteres) > 60 * 1000) globals.hiba("A tablet órája eltér a szerveridőtől: ${elteres/1000} mp (szerver: $curTime)")
            }
            catch (ex: Exception) {
                Log.w("PosApp", "datumido: $ex");
            }
        }
    }

    private fun elsoszinkron() {
        // Ticks arrive every second while the sync runs, so this flag makes sure only one sync
        // thread is started.
        if (elsoszinkronfut) return
        elsoszinkronfut = true

        Thread({
            try {
                App.beallitasbetolt()
                val sz = App.szinkronszerv
                if (sz != null) {
                    sz.startsync()
                    // Sync is restarted, with a one-second pause each time, for as long as
                    // elsoszinkronujra reports that another round is needed.
                    while (elsoszinkronujra(sz)) {
                        Thread.sleep(1000)
                        sz.startsync()
                    }
                    // Clears the status text, with -1.0 passed as the progress value.
                    szinkron.allapot("", -1.0)
                    sz.mitkellfrissiteni.clear()
                }
            }
            catch (ex: Exception) {
                globals.hiba("${ex.message}${globals.stacktrace(ex)}")
            }
            finally { elsoszinkronfut = false }
        }, "elsoszinkron").start()
    }
}
