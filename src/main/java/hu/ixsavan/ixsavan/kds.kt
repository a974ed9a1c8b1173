package hu.ixsavan.ixsavan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class kds : FruitForm() {

    companion object {
        fun megnyit(ablak: Activity) {
            val k = App.kdsform
            // A live, unfinished instance is brought to the front instead of stacking a second
            // one; a finishing or destroyed one is replaced by a new launch.
            if (k != null && !k.isFinishing && !k.isDestroyed) {
                ablak.startActivity(Intent(ablak, kds::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } else {
                ablak.startActivity(Intent(ablak, kds::class.java))
            }
        }

        fun maxoldalszamol(db: Int, oszl: Int): Int {
            if (oszl <= 0) return 1
            // Each page holds two rows of oszl tables, so this is a ceiling division by oszl*2;
            // e.g. db = 7, oszl = 3 gives 2 pages, db = 0 gives 0, and a zero or negative column
            // count gives 1.
            return if (db % (oszl*2) == 0) db / (oszl*2) else 1 + db / (oszl*2)
        }
    }

    private var irasfut = false
    private var kdssocketkliens: kdssocket? = null
    private var oszlopok: Int = 0
    @Volatile private var popupnyitva = false
    @Volatile private var timerfut = false

    private val hatter: ExecutorService = Executors.newSingleThreadExecutor()
    private val idozito = Handler(Looper.getMainLooper())

    private var idom by mutableStateOf("")
    private var utolsoonline by mutableStateOf(-1)

    private var logoutablak by mutableStateOf(false)

    var kdsosszegzesaktiv by mutableStateOf(false)
    val osszesitespanel = kds_osszegzes(this)

    private var asztallista by mutableStateOf<List<kds_asztal>>(emptyList())

    @Volatile var kds_asztalrendeles: List<kdsasztaltype> = emptyList()
    private var maxoldal = 1
    private var aktoldale by mutableStateOf(1)
    private var kertoldal = 1

    private var balralathato by mutableStateOf(false)
    private var jobbralathato by mutableStateOf(false)
    private var balraszam by mutableStateOf("")
    private var jobbraszam by mutableStateOf("")

    @Volatile var kdstermsablon = ""
    @Volatile var kdssablonnev = ""

    // Marks a changed row for synchronisation: 1 -> 2, 3 -> 4, other states stay
    private val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

    // ESC/POS printer control sequences
    private val kodlap = 27.toChar().toString() + "t" + 18.toChar()
    private val kiemelt = 27.toChar().toString() + "E" + 1.toChar()
    private val sima = 27.toChar().toString() + "E" + 0.toChar()
    private val leftalign = 27.toChar().toString() + "a" + 0.toChar()
    private val centeralign = 27.toChar().toString() + "a" + 1.toChar()
    private val vag = 29.toChar().toString() + "V" + 1.toChar()
    private val betu1 = 29.toChar().toString() + "!" + 0.toChar()
    private val betu2 = 29.toChar().toString() + "!" + 17.toChar()
    private val betu3 = 29.toChar().toString() + "!" + 34.toChar()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.kdsform = this
        setContent { felulet() }
        load()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        load()
    }

    override fun onResume() {
        super.onResume()
        globals.aktstack = "kds"
        timerekindit()
        socketindit()
    }

    override fun onPause() {
        timerekallit()
        // The socket is stopped while paused and restarted in onResume, so no updates arrive for a
        // hidden screen.
        kdssocketkliens?.leallit()
        super.onPause()
    }

    override fun onDestroy() {
        timerekallit()
        kdssocketkliens?.leallit()
        hatter.shutdown()
        // Only clears the shared reference if it still points here, so a newer instance created
        // before this one is destroyed stays registered.
        if (App.kdsform === this) App.kdsform = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        vissza_Click()
    }

    /**
     * Work submitted after onDestroy shut the executor down is dropped silently; exceptions inside
     * the job are logged rather than killing the single worker thread.
     */
    private fun hatterben(munka: () -> Unit) {
        try {
            hatter.execute {
                try { munka() } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            }
        } catch (e: RejectedExecutionException) { }
    }

    private fun ui(munka: () -> Unit) {
        runOnUiThread { vedett(munka) }
    }

    private fun socketindit() {
        try {
            if (!adatforras.lokalisszerver()) return
            if (kdssocketkliens == null) kdssocketkliens = kdssocket(this)
            kdssocketkliens!!.indit()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun socketjelzes(idk: List<Long>, teljes: Boolean) {
        try {
            // Socket events arriving while another screen is active are ignored; the reload on
            // resume covers them.
            if (globals.aktstack != "kds") return
            if (teljes) ui { Asztal_timer_Tick() }
            if (idk.isNotEmpty()) frissit(idk)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun socketujracsatlakozas() {
        ui { if (globals.aktstack == "kds") fullbetolt(aktoldale) }
    }

    private var kdspopupablak by mutableStateOf<kdspopup?>(null)

    private val timer1 = object : Runnable {
        override fun run() {
            // The timer stops rescheduling itself once another screen is active; onResume starts
            // it again.
            if (globals.aktstack != "kds") return
            timer1_Tick()
            idozito.postDelayed(this, 1000L)
        }
    }

    private val asztal_timer = object : Runnable {
        override fun run() {
            if (globals.aktstack != "kds") return
            Asztal_timer_Tick()
            idozito.postDelayed(this, kdstimer())
        }
    }

    private fun kdstimer(): Long {
        val s = App.beallitasok?.ertek("kdstimer")?.trim()
        // Missing, blank or non-numeric settings fall back to 30 seconds and anything below 1 is
        // raised to 1, e.g. "0" gives 1000 ms, so the timer never spins at zero delay.
        return (s?.toIntOrNull() ?: 30).coerceAtLeast(1) * 1000L
    }

    private fun timerekindit() {
        // Both callbacks are removed first so repeated onResume calls never leave two copies of a
        // timer running.
        idozito.removeCallbacks(timer1)
        idozito.removeCallbacks(asztal_timer)
        idozito.post(timer1)
        idozito.postDelayed(asztal_timer, kdstimer())
    }

    private fun timerekallit() {
        idozito.removeCallbacks(timer1)
        idozito.removeCallbacks(asztal_timer)
    }

    private fun kdsforras(): adatforras = adatforras.megnyitforgalmi()

    private fun kdsolvashato(): Boolean = true

    /**
     * Writes go through the server only when running against the local server and the sync server
     * reports online state 1.
     */
    private fun kdsszerverre(): Boolean =
        adatforras.lokalisszerver() && (App.szinkronszerv?.onlinee() ?: 0) == 1

    private fun kdsiras(asztalrendelesid: Long, beallitas: String, feltetel: String, kiadasido: Boolean = false) {
        try {
            if (kdsszerverre()) {
                adminiras.kuld(listOf(szamlastornomunka.utasitas(
                    "UPDATE rendeles SET modo = ${App.gepid}, " +
                    (if (kiadasido) "kiadasido = NOW(), " else "") +
                    beallitas + " WHERE " + feltetel, emptyList())))
                // Only the server path notifies socket peers, so other screens refresh the changed
                // order without waiting for their timer.
                kdssocketkliens?.jelez(asztalrendelesid)
            } else {
                // Offline writes go to the local database and mark the row with syncfelcase so the
                // change is picked up for synchronisation later.
                adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                    "UPDATE rendeles SET " + syncfelcase + ", " +
                    (if (kiadasido) "kiadasido = ?, " else "") +
                    beallitas + " WHERE " + feltetel,
                    *(if (kiadasido) arrayOf<Any>(globals.curtime()) else arrayOf<Any>()))
            }
        } catch (ex: Exception) {
            App.Companion.uzenet(this, App.Companion.szava("Szerver kapcsolódási hiba!"), null)
            // The message is shown and the exception is still rethrown, so callers must not treat
            // a failed write as done.
            throw ex
        }
    }

}
