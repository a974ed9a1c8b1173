/*
 * Drives the terminal's login screen: a grid of valid users read from the local user table, a PIN
 * keypad, language flags, a clock and a server-status indicator. load() rebuilds the user list,
 * selects the first user, resets the global session fields to a logged-out state and starts
 * timer2_Tick, a once-per-second main-thread loop that keeps running only while timer2fut is true
 * and globals.aktstack is "loginscreen". Touch buttons and hardware keys both lead to szam1_click,
 * szamvissza_Click and szamenter_MouseUp. Enter checks the selected user's PIN, applies the
 * account status gate and copies the user's rights into globals; a background thread then measures
 * the workday's age and belepes picks the next screen. pincerek is shared by the adapter, keyboard
 * navigation and login, so its indices must stay in step with aktpincere.
 */
package hu.ixsavan.ixsavan

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

class MainWindow() : FruitForm() {

    /**
     * Users in display order; list index, pincerw.idx and grid position are the same number, and
     * userfeltolt rebuilds the list from scratch.
     */
    private val pincerek = ArrayList<pincerw>()
    /**
     * Index into pincerek of the selected user, or -1 when none is selected; aktpincer() is the
     * only method that changes it besides load().
     */
    var aktpincere = -1
    /**
     * Last online state drawn by the tick; load() resets it to -1 so the next tick repaints the
     * icon and status text, unless onlinee itself reports -1.
     */
    var elozoonlinee = -1
    private val timer2 = Handler(Looper.getMainLooper())
    /**
     * Digits typed so far, kept in clear while the field shows only bullets; set it only through
     * jelszofield_szoveg so the two stay in step.
     */
    private var jelszo = ""
    /**
     * Keeps the tick loop alive; cleared by onPause, by the login thread before leaving, and by
     * the tick itself once another stack is active.
     */
    private var timer2fut = false
    var hibasjelszo = 0

    // Nézet elemek
    private lateinit var baloldal: GridView
    private lateinit var jelszofield: TextView
    private lateinit var label1: TextView
    private lateinit var datumm: TextView
    private lateinit var idom: TextView
    private lateinit var pultnev: TextView
    private lateinit var serverstatus: TextView
    private lateinit var dbnev: TextView
    private lateinit var version: TextView
    private lateinit var szinkronsor: TextView
    private lateinit var pictureBox1: ImageView
    private lateinit var onlinekep: ImageView
    private lateinit var panel2: View
    /**
     * Six flag views; index i stands for language i+1, matching App.aktnyelv.
     */
    private val orszagok = arrayOfNulls<ImageView>(6)

    /**
     * Reads pincerek directly, so every change to the list or to a user's aktiv flag must be
     * followed by notifyDataSetChanged.
     */
    private val adapter = pinceradapter()

    /**
     * Views and listeners are bound before load(), because load() and the first tick write to them
     * at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mainwindow)
        // Registers this screen globally so other code can reach it; onDestroy clears it only if
        // it still points here.
        App.loginscr = this
        androidnyomtato.felismeres()

        baloldal = findViewById(R.id.baloldal)
        jelszofield = findViewById(R.id.jelszofield)
        label1 = findViewById(R.id.label1)
        datumm = findViewById(R.id.datumm)
        idom = findViewById(R.id.idom)
        pultnev = findViewById(R.id.pultnev)
        serverstatus = findViewById(R.id.serverstatus)
        dbnev = findViewById(R.id.dbnev)
        version = findViewById(R.id.version)
        szinkronsor = findViewById(R.id.szinkronsor)
        pictureBox1 = findViewById(R.id.pictureBox1)
        onlinekep = findViewById(R.id.onlinekep)
        panel2 = findViewById(R.id.panel2)
        val orszagid = intArrayOf(R.id.orszag1, R.id.orszag2, R.id.orszag3, R.id.orszag4, R.id.orszag5, R.id.orszag6)
        for (i in 0..5) {
            val kep = findViewById<ImageView>(orszagid[i])
            orszagok[i] = kep
            // Languages are numbered from 1, so the first flag (index 0) selects language 1.
            kep.setOnClickListener { orszag1_Click(i + 1) }
        }
        aktivnyelvjelol()

        // Számgombok
        for (id in intArrayOf(R.id.szam0, R.id.szam1, R.id.szam2, R.id.szam3, R.id.szam4,
            R.id.szam5, R.id.szam6, R.id.szam7, R.id.szam8, R.id.szam9)) {
            val szam = findViewById<TextView>(id)
            // The button's own text is the digit appended, so the label must be exactly one digit.
            szam.setOnClickListener { szam1_click(szam.text.toString()) }
        }
        findViewById<View>(R.id.szamvissza).setOnClickListener { szamvissza_Click() }
        findViewById<View>(R.id.szamenter).setOnClickListener { szamenter_MouseUp() }
        findViewById<View>(R.id.logout).setOnClickListener { logout_MouseUp() }
        // A szerverállapot ikonja a szinkron állapotképernyőt nyitja; onnan a Vissza ide tér vissza.
        onlinekep.setOnClickListener { startActivity(Intent(this, szinkronallapot::class.java)) }

        baloldal.adapter = adapter
        // Grid position equals the pincerek index, so a tap selects that user directly.
        baloldal.setOnItemClickListener { _, _, i, _ -> aktpincer(i) }

        version.text = App.verzio
        load()
    }

    override fun onResume() {
        super.onResume()
        // onCreate's load() has already set timer2fut, so the first onResume does not reload;
        // after onPause has cleared it, returning reloads the users and restarts the tick.
        if (!timer2fut) load()
    }

    override fun onPause() {
        // The flag is cleared as well as the queued run removed, so a run that is already
        // executing returns at its first check.
        timer2fut = false
        timer2.removeCallbacks(timer2_Tick)
        super.onPause()
    }

    override fun onDestroy() {
        // A newer instance registered in the meantime keeps its reference.
        if (App.loginscr === this) App.loginscr = null
        super.onDestroy()
    }

    /**
     * Re-reads the translated Enter label, server status text and terminal title through
     * App.szava; it runs after load() and, via runOnUiThread, after a language switch. Only the
     * status text is set here; its colour and visibility stay with the tick.
     */
    fun szotar(value: Int) {
        findViewById<TextView>(R.id.szamenter).text = App.szava("Enter")
        val szinkronszerv = App.szinkronszerv
        if (szinkronszerv != null && szinkronszerv.onlinee() == 1) serverstatus.text = App.szava("Szerver kapcsolat rendben!")
        else serverstatus.text = App.szava("Nincs szerver kapcsolat!")
        pultnev.text = App.helyszinnev + " " + App.szava("Terminál") + " " + App.gepid
    }

    private val timer2_Tick = object : Runnable {
        override fun run() {
            // A run still posted after onPause or login stops here without rescheduling.
            if (!timer2fut) return
            if (globals.aktstack == "loginscreen") {
                val b = App.beallitasok
                // The database label is filled only once, while empty: when serverip equals the
                // fixed host name the "adatbazis" setting is used, otherwise "mydb" if present.
                // For example "x_12_3" splits into three parts and shows "12/3". A non-numeric
                // part throws, is logged, and the next tick tries again because the label is still
                // empty.
                if (dbnev.text.toString() == "" && b != null) {
                    try {
                        var dbb: List<String>? = null
                        when {
                            b.ertek("serverip") == "pos.example" -> dbb = b.ertek("adatbazis").split("_")
                            b.containsKey("mydb") -> dbb = b.ertek("mydb").split("_")
                        }
                        // Any other part count leaves the label empty.
                        if (dbb != null && dbb.size == 3) {
                            val dbid = dbb[1].toInt()
                            val etteremid = dbb[2].toInt()
                            dbnev.text = "$dbid/$etteremid"
                        }
                    } catch (ex: Exception) {
                        globals.hiba(ex.message)
                    }
                }
                fizetesi_statuscheck()
                val ido = globals.curtime()
                // The string from globals.curtime is split at spaces: the first part goes to the
                // date label, the second to the time label, so it must contain at least one space.
                datumm.text = ido.split(" ")[0]
                idom.text = ido.split(" ")[1]
                val szinkronszerv = App.szinkronszerv
                var aktonline = 0
                if (szinkronszerv != null) aktonline = szinkronszerv.onlinee()
                // Icon, text and colour are redrawn only when the online state changes, not on
                // every tick.
                if (aktonline != elozoonlinee) {
                    if (aktonline == 1) {
                        onlinekep.setImageResource(R.drawable.logo_server_ok)
                        serverstatus.text = App.szava("Szerver kapcsolat rendben!")
                        serverstatus.setTextColor(Color.argb(255, 50, 210, 50))
                        serverstatus.visibility = View.VISIBLE
                    } else {
                        onlinekep.setImageResource(R.drawable.logo_server_fail)
                        serverstatus.text = App.szava("Nincs szerver kapcsolat!")
                        serverstatus.visibility = View.INVISIBLE
                        serverstatus.setTextColor(Color.argb(255, 210, 50, 50))
                    }
                    elozoonlinee = aktonline
                }
                // While offline the status text blinks: each tick flips its visibility, so it
                // toggles once a second. With the exempt serial prefix it stays hidden, because
                // the offline branch has just set it invisible and it is never made visible again.
                if (elozoonlinee == 0) {
                    if (serverstatus.visibility == View.INVISIBLE) {
                        if (b == null || !b.ertek("serial").startsWith("FESTI"))
                            serverstatus.visibility = View.VISIBLE
                    }
                    else serverstatus.visibility = View.INVISIBLE
                }
                // Reschedules itself; the loop ends when aktstack leaves "loginscreen", and
                // timer2fut is then cleared so onResume will reload.
                timer2.postDelayed(this, 1000)
            } else timer2fut = false
        }
    }

    /**
     * Repeats a payment reminder while the screen is idle. It returns early unless
     * globals.kellfigyelmeztetes is nonzero, the login stack is active, settings are loaded and
     * the serial lacks the exempt prefix. statust is compared with the MD5 of two fixed words: the
     * first repeats the message after 60 s, the second after 30 s. Example: a second-word match
     * with the last warning 45 s ago gives 45 > 30, so the message is shown and the timestamp is
     * reset.
     */
    fun fizetesi_statuscheck() {
        try {
            if (globals.kellfigyelmeztetes == 0) return
            if (globals.aktstack != "loginscreen") return
            val b = App.beallitasok ?: return
            if (b.ertek("serial").startsWith("FESTI")) return
            // Seconds since the last warning, from millisecond Date values.
            var idokulonbseg = (globals.curtim().time - globals.utolsofigyelmeztetes.time) / 1000.0
            // If the clock is earlier than the last warning, 100 s is used, which is past both
            // thresholds, so the message shows at once.
            if (globals.curtim().before(globals.utolsofigyelmeztetes)) idokulonbseg = 100.0
            if (b.containsKey("statust") && b.containsKey("apikey")) {
                val statust = b.ertek("statust")
                if (idokulonbseg > 60 && statust == globals.CalculateMD5Hash("malacka")
                    || idokulonbseg > 30 && statust == globals.CalculateMD5Hash("robertgida")) {
                    val mainw = this@MainWindow
                    App.uzenet(mainw, """Kedves Ügyfelünk!

Folyószámláján díjtartozás keletkezett, amennyiben tartozását mielőbb nem rendezi, automata rendszerünk korlátozza szolgáltatásait.
Amennyiben befizetés történik, kérem azt pénzügyünk felé jelezni szíveskedjen.
További információért, egyenleg egyeztetéséért keresse pénzügyünket a
penzugy@vendor.example e-mail címen.""", null)
                    // Restarts the interval, so the next reminder waits the full 60 or 30 seconds.
                    globals.utolsofigyelmeztetes = globals.curtim()
                } else if (statust == globals.CalculateMD5Hash("malacka") ||
                    statust == globals.CalculateMD5Hash("robertgida")) { }
                else {
                    // Any other status switches the reminder off, so later calls return at the
                    // first check.
                    globals.kellfigyelmeztetes = 0
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Sole setter of jelszo; the visible field gets one bullet per digit, for example "123" shows
     * as three bullets.
     */
    private fun jelszofield_szoveg(value: String) {
        jelszo = value
        jelszofield.text = "•".repeat(jelszo.length)
    }

    /**
     * For callers off the main thread: the rebuild touches the adapter, so it is posted to the UI
     * thread.
     */
    fun userfeltolt2() {
        runOnUiThread {
            userfeltolt()
        }
    }

    /**
     * Rebuilds pincerek from users with valid = 1. nev2 is the name with Hungarian accented
     * letters replaced and lowercased, so "Ödön" sorts as "odon". With usersorrend "1", belepve
     * DESC comes first; login sets belepve to 1, and a NULL belepve counts as 2, so such users
     * sort ahead of them. A missing jog_szint_id becomes -1 and a missing kep becomes 1.
     */
    fun userfeltolt() {
        try {
            val DB2 = adatbazis.kapcsolat()
            val beallitasok = App.beallitasok
            var order = " ORDER BY nev2 ASC"
            if (beallitasok?.ertek("usersorrend") == "1") order = " ORDER BY belepve DESC, nev2 ASC"
            val sqll = "SELECT userid, user.nev, IFNULL(demouser, 0) as demouser," +
                "  IFNULl(kep, 1) as kep , maxfiz, user.jogok, IFNULL(jog_szint_id, -1)" +
                "  as jog_szint_id, " +
                " login, ifnull(password, '') as password, " +
                " IFNULL(belepve, 2) as belepve, lower(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(user.nev, 'Ó', 'O'), 'Ő', 'O'), 'Á', 'A'), 'É', 'E'), 'Í', 'I'), 'Ű', 'U'), 'Ú', 'U'), 'Ü', 'U'), 'Ö', 'O'), 'ó', 'o'), 'ő', 'o'), 'á', 'a'), 'é', 'e'), 'í', 'i'), 'ű', 'u'), 'ú', 'u'), 'ü', 'u'), 'ö', 'o')) as nev2 FROM user LEFT JOIN jog_szintek ON jogszintekid = jog_szint_id " +
                "WHERE valid =1 " + order
            pincerek.clear()
            var i = 0
            val sqlr2: Cursor = adatbazis.ExecuteReader(DB2, sqll)
            sqlr2.use {
                while (sqlr2.moveToNext()) {
                    val r = pincerw()
                    r.kep = globals.ertekl(sqlr2, "kep").toInt()
                    r.userid = globals.ertekl(sqlr2, "userid")
                    // A NULL password becomes an empty string, so that user's PIN matches an empty
                    // entry.
                    r.pin = adatbazis.mezo(sqlr2, "password")
                    r.jogok = adatbazis.mezo(sqlr2, "jogok")
                    r.maxfiz = App.ertekd(sqlr2, "maxfiz")
                    r.demouser = globals.ertekl(sqlr2, "demouser").toInt()
                    r.pincernev = App.ekezetconvert(adatbazis.mezo(sqlr2, "nev"))
                    r.jog_szint_id = globals.ertekl(sqlr2, "jog_szint_id")
                    // Counts rows as they are read, so idx equals the list position.
                    r.idx = i++
                    pincerek.add(r)
                }
            }
            // The grid redraws from the new list.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    private fun szam1_click(szam: String) {
        try {
            jelszofield_szoveg(jelszo + szam)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Kezdőoldal beléptető jelszó formájába - mintha backspace */
    private fun szamvissza_Click() {
        try {
            // Drops the last digit; an empty entry is left as it is.
            if (jelszo.isNotEmpty()) jelszofield_szoveg(jelszo.substring(0, jelszo.length - 1))
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Kezdőoldal beléptető jelszó formájának 'Belépés' gombja */
    private fun szamenter_MouseUp() {
        try {
            // Enter does nothing until the settings are loaded.
            val b = App.beallitasok ?: return
            // The fixed service code opens dbsettings without needing a selected user, unless the
            // serial carries the exempt prefix; the field is cleared first so the code does not
            // remain on return.
            if (jelszo == "9987" && !b.ertek("serial").startsWith("FESTI")) {
                jelszofield_szoveg("")
                startActivity(Intent(this, dbsettings::class.java))
                return
            }
            // With no user selected, Enter is ignored.
            if (aktpincere == -1) return
            // Wrong PIN: the panel flashes red and the entry is cleared, but the selection is kept
            // so the user can try again.
            if (pincerek[aktpincere].pin != jelszo) {
                hibasjelszo = 1
                pirosul()
                jelszofield_szoveg("")
                return
            }
            // Status gate, applied only when both statust and apikey exist. The two warning-word
            // hashes and the exempt serial pass straight on. Otherwise three checks run in order,
            // each showing a message and blocking login: the lowercased hash of one word, the hash
            // of another word, and finally any value that is neither the MD5 of the bypass word
            // nor the MD5 of the apikey.
            if (b.containsKey("statust") && b.containsKey("apikey")) {
                val statust = b.ertek("statust")
                if (statust != globals.CalculateMD5Hash("micimacko") &&
                    statust == globals.CalculateMD5Hash("malacka")) { }
                else if (statust != globals.CalculateMD5Hash("micimacko") &&
                    statust == globals.CalculateMD5Hash("robertgida")) { }
                else if (b.ertek("serial").startsWith("FESTI")) { }
                else {
                    if (statust != globals.CalculateMD5Hash("micimacko")) {
                        if (statust == globals.CalculateMD5Hash("lufipofi").lowercase()) {
                            val mainw = this@MainWindow
                            App.uzenet(mainw, Html.fromHtml(
                                """<u><b><big>Kedves Ügyfelünk!</big></b></u><br><br>A kényszerszünet alatti leállásban, partnereinknél karbantartási munkát végzünk. Ennek következményeként, a<b>Front Office</b> felület (eladó felület) ideiglenesen nem lesz elérhető. A <b>Back Office</b> (raktárkezelő) felület továbbra is elérhető lesz és a módosítások (pl: árkorrekció, új termék felvitele, egyéb munkák) <b>Front Office</b> aktiválása után szinkronizálódnak.Amennyiben szükséges a front / eladó felület feloldása, jelezzék felénk és az egyeztetést követően újra aktiváljuk.<br><br><u><b>Elérhetőségünk:</b></u><br><br>Teszt Elek: +36-00-000-0001<b> / aktiválás</b><br>Minta Anna: +36-00-000-0002<b> / pénzügy</b>""",
                                0), null)
                            return
                        }
                    }
                    if (statust != globals.CalculateMD5Hash("micimacko") &&
                        statust == globals.CalculateMD5Hash("tigris")) {
                        val mainw = this@MainWindow
                        App.uzenet(mainw, Html.fromHtml(
                            """<u><b><big>Kedves Ügyfelünk!</big></b></u><br><br>Kérésére szolgáltatásunkat szüneteltetjük.<br><br>Ennek következményeként, a <b>Front Office</b> felület(eladó felület) ideiglenesen nem lesz elérhető. A <b>Back Office</b> (raktárkezelő) felület továbbra is elérhető lesz és a módosítások (pl: árkorrekció, új termék felvitele, egyéb munkák) <b>Front Office</b> aktiválása után szinkronizálódnak.Amennyiben szükséges a front / eladó felület feloldása, jelezzék felénk és az egyeztetést követően újra aktiváljuk.<br><br><u><b>Elérhetőségünk:</b></u><br><br>Email: support@vendor.example<br>Tel.: +36-00-000-0003""",
                            0), null)
                        return
                    }
                    if (statust != globals.CalculateMD5Hash("micimacko") &&
                        statust != globals.CalculateMD5Hash(b.ertek("apikey"))) {
                        val mainw = this@MainWindow
                        App.uzenet(mainw, "Kedves Ügyfelünk!\n\nDíjtartozás miatt szolgáltatását automata rendszerünk korlátozta. Amennyiben befizetés történik kérem azt pénzügyünk felé jelezni szíveskedjen. További információért, egyenleg egyeztetéséért keresse pénzügyünket a \npenzugy@vendor.example\n e-mail címen.", null)
                        return
                    }
                }
            }
            // Copies the selected user into the global session before the login thread runs.
            val p = pincerek[aktpincere]
            globals.userid = p.userid
            globals.username = p.pincernev
            // Builds the rights string: jogok is padded with '1' to 63 characters, then character
            // 36 is copied to position 63. Example: 40 characters get 23 ones appended, then a
            // copy of index 36. A jogok longer than 63 is kept as it is, without the copy. A fixed
            // run of ones is appended at the end.
            val jog = StringBuilder(p.jogok)
            while (jog.length < 63) jog.append("1")
            if (jog.length == 63) jog.append(jog[36])
            globals.jogg = jog.toString() + "1111111111111111111111111111111111111111111111111111111111111111111111111111111"
            globals.jogszint = p.jog_szint_id
            globals.maxfiz = p.maxfiz
            globals.demouser = p.demouser
            // Database work runs off the main thread. If lasttimecheck returns -1 nothing further
            // happens and the screen stays, though the tick keeps running.
            Thread( {
                val DB2 = adatbazis.kapcsolat()
                if (globals.lasttimecheck(DB2, this) == -1) {
                } else {
                    var idokulonbseg = 0
                    try {
                        // Belépett felhasználó megjelölése a listasorrendhez
                        if (b.ertek("usersorrend") == "1") {
                            // Marks the user so the belepve-ordered list puts them among recent
                            // users next time.
                            DB2.execSQL("UPDATE user SET belepve = 1 WHERE userid = '" + globals.userid + "'")
                        }

                        // Runs only when a workday is open and the workday requirement is on. The
                        // query gives minutes since nyitas_ido, 1440 per day; a NULL or
                        // non-numeric result counts as 0.
                        if (App.aktmunkanap != -1L && b.ertek("nemkellmunkanap") == "0") {
                            val sqll = "SELECT CAST((julianday('now', 'localtime') - julianday(nyitas_ido)) * 1440 AS INTEGER) as idokulonbseg FROM munkanap " +
                                " WHERE munkanapid = '" + App.aktmunkanap + "'"
                            idokulonbseg = adatbazis.ExecuteScalar(DB2, sqll)?.toIntOrNull() ?: 0
                        }
                    } catch (ex2: Exception) {
                        globals.hiba(ex2.message + globals.stacktrace(ex2))
                    }

                    val idok = idokulonbseg
                    runOnUiThread {
                        // The tick is stopped before leaving, so it cannot rewrite this screen or
                        // the session globals afterwards.
                        timer2fut = false
                        timer2.removeCallbacks(timer2_Tick)
                        // Over 1500 minutes (25 hours) a warning is shown first and belepes runs
                        // when it is dismissed. Example: 1600 shows the warning, then
                        // belepes(1600) goes to admin, because 1600 > 1440, unless the terminal is
                        // not an online cash register.
                        if (idok > 1500) {
                            val mainw2 = this@MainWindow
                            App.uzenet(mainw2, App.szava("A munkanap már több mint 24 órája nyitva van! Kérem nyisson új munkanapot!")) { belepes(idok) }
                        }
                        else belepes(idok)
                    }
                }
            }, "belepes").start()

        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Chooses the next screen. With an open shift and workday, and a workday age of at most 1440
     * minutes (or the terminal is not an online cash register), it goes to the quick terminal or
     * the table map; otherwise to admin. Example: an age of 1450 on an online register leads to
     * admin. A KDS machine with the kds licence overrides all of this.
     */
    private fun belepes(idokulonbseg: Int) {
        val b = App.beallitasok ?: return
        val hova: String
        if (App.aktmuszak != -1L && App.aktmunkanap != -1L &&
            (idokulonbseg <= 1440 || !globals.onlinepenztargep())) {
            if (b.ertek("gyorsterminal") == "1") {
                // This label is not matched in the when below, so it reaches the else branch that
                // opens termekfelutes.
                hova = "termek (gyorsterminál)"
            }
            else {
                hova = "asztalterkep"
            }
        } else {
            hova = "admin"
        }
        unload()
        if (b.ertek("kdsgep") == "1" && jogos.kds == 1) kds.megnyit(this) else
        when (hova) {
            "admin" -> startActivity(Intent(this, admin::class.java))
            "asztalterkep" -> startActivity(Intent(this, if (b.ertek("kaszinolink") != "") kaszinovendeg::class.java else asztalterkep::class.java))
            else -> termekfelutes.megnyit(this, -1, App.gepid * (-100), 0, 1, 1, 0)
        }
        // globals.uzenetdarab runs 800 ms later on its own thread, after the next screen has
        // started; an interruption only skips the wait.
        Thread( {
            try {
                Thread.sleep(800)
            } catch (ex: InterruptedException) { }
            globals.uzenetdarab()
        }, "uzenetdarab").start()
    }

    fun unload() { }

    /**
     * Order matters: aktstack is set before the tick starts, so the tick does not stop itself. The
     * list is rebuilt before anything is selected, and the session globals are reset to logged
     * out. Any exception is logged and the rest of the steps are skipped.
     */
    fun load() {
        try {
            szinkronsor.text = ""
            globals.aktstack = "loginscreen"
            userfeltolt()
            aktpincere = -1
            // -1 passes aktpincer's repeat guard, so this always clears the previous selection and
            // the entry field before the first user is selected.
            aktpincer(-1)
            if (pincerek.size > 0) aktpincer(0)
            elozoonlinee = -1
            timer2fut = true
            timer2.removeCallbacks(timer2_Tick)
            // The first tick runs synchronously, so the clock and status are filled at once; it
            // then reschedules itself every second.
            timer2_Tick.run()
            pultnev.text = App.helyszinnev + " " + App.szava("Terminál") + " " + App.gepid
            globals.userid = -1L
            globals.maxfiz = null
            // Rights string of all '0', so no right is active until someone logs in.
            globals.jogg = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
            globals.username = ""
            szotar(App.aktnyelv)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    /**
     * Mapped keys are handled here before the views see them: a press drives KeyDown navigation, a
     * release drives KeyUp input, and true marks the event consumed. Unmapped keys take the normal
     * path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val str = billentyunev(event.keyCode, event)
        if (str != null) {
            if (event.action == KeyEvent.ACTION_DOWN) KeyDown(str)
            else if (event.action == KeyEvent.ACTION_UP) KeyUp(str)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A mapped key feeds KeyDown; any other key gets the default handling.
        val str = billentyunev(keyCode, event) ?: return super.onKeyDown(keyCode, event)
        KeyDown(str)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Same as onKeyDown, for releases.
        val str = billentyunev(keyCode, event) ?: return super.onKeyUp(keyCode, event)
        KeyUp(str)
        return true
    }

    /**
     * Maps a key to a name. Codes 7..16 are KEYCODE_0..9, giving "d0".."d9", and 144..153 are
     * NUMPAD_0..9, giving "numpad0".."numpad9". Page Down becomes "next". Any letter becomes its
     * lowercase single character; everything else returns null.
     */
    private fun billentyunev(keyCode: Int, event: KeyEvent): String? {
        when {
            keyCode in 7..16 -> return "d" + (keyCode - 7)
            keyCode in 144..153 -> return "numpad" + (keyCode - 144)
            keyCode == KeyEvent.KEYCODE_DPAD_UP -> return "up"
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> return "down"
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> return "left"
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> return "right"
            keyCode == KeyEvent.KEYCODE_DEL -> return "back"
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> return "return"
            keyCode == KeyEvent.KEYCODE_PAGE_UP -> return "pageup"
            keyCode == KeyEvent.KEYCODE_PAGE_DOWN -> return "next"
            keyCode == KeyEvent.KEYCODE_MOVE_HOME -> return "home"
            keyCode == KeyEvent.KEYCODE_MOVE_END -> return "end"
            else -> {
                val c = event.unicodeChar
                if (c > 0 && Character.isLetter(c)) return c.toChar().toString().lowercase()
                return null
            }
        }
    }

    /**
     * Moves the selection in a grid assumed to have three columns. Example: up from 4 goes to 1;
     * right at index 2 (end of a row) wraps to 0; left at index 3 (start of a row) goes to 5 if it
     * exists, otherwise 4. Paging moves 15, which is five rows, and is clamped to the ends of the
     * list.
     */
    fun KeyDown(str: String) {
        try {
            if (pincerek.isEmpty()) return
            if (str == "up") {
                if (aktpincere > 2) aktpincer(aktpincere - 3)
            } else if (str == "down") {
                if (pincerek.size > aktpincere + 3) aktpincer(aktpincere + 3)
            } else if (str == "right") {
                // (index+1) % 3 == 0 marks the last column, so right wraps to the first cell of
                // the same row.
                if ((aktpincere + 1) % 3 == 0) aktpincer(aktpincere - 2)
                else if (pincerek.size > aktpincere + 1) aktpincer(aktpincere + 1)
            } else if (str == "left") {
                // (index+1) % 3 == 1 marks the first column.
                if ((aktpincere + 1) % 3 == 1) {
                    if (pincerek.size > aktpincere + 2) aktpincer(aktpincere + 2)
                    else if (pincerek.size > aktpincere + 1) aktpincer(aktpincere + 1)
                }
                else aktpincer(aktpincere - 1)
            } else if (str == "pageup") {
                aktpincer(if (aktpincere >= 15) aktpincere - 15 else 0)
            } else if (str == "next") {
                aktpincer(if (pincerek.size > aktpincere + 15) aktpincere + 15 else pincerek.size - 1)
            } else if (str == "home") {
                aktpincer(0)
            } else if (str == "end") {
                aktpincer(pincerek.size - 1)
            } else if (str.length == 1) {
                // A letter jumps to the next user whose accent-folded name starts with it,
                // searching after the current user first.
                val keresendo = globals.ekezetcsere(str.lowercase())
                var megvan = false
                var i = aktpincere + 1
                while (i < pincerek.size && !megvan) {
                    val pincnev = globals.ekezetcsere(pincerek[i].pincernev.lowercase())
                    if (pincnev.isNotEmpty() && keresendo.isNotEmpty() && pincnev[0] == keresendo[0]) {
                        megvan = true
                        aktpincer(i)
                    }
                    i++
                }
                // Wraps around to the start, including the current user, so if only the current
                // user matches the selection stays.
                i = 0
                while (i <= aktpincere && !megvan) {
                    val pincnev = globals.ekezetcsere(pincerek[i].pincernev.lowercase())
                    if (pincnev.isNotEmpty() && keresendo.isNotEmpty() && pincnev[0] == keresendo[0]) {
                        megvan = true
                        aktpincer(i)
                    }
                    i++
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Input acts on key release: Delete erases one digit, Enter logs in, and both digit rows type.
     */
    fun KeyUp(str: String) {
        if (str == "back") szamvissza_Click()
        if (str == "return") szamenter_MouseUp()
        for (i in 0..9) {
            if (str == "d$i" || str == "numpad$i") szam1_click(i.toString())
        }
    }

    /**
     * Selects a user by index, or clears the selection with -1. Reselecting the same index is
     * ignored, so the typed PIN survives; any other change clears it. The value must be -1 or a
     * valid index, because the new user is read without a guard. With -1 the picture keeps its
     * last image.
     */
    fun aktpincer(value: Int) {
        if (value == aktpincere && value != -1) return
        try {
            // The old index may be stale after the list was rebuilt shorter; the exception is
            // swallowed so the new selection still applies.
            if (aktpincere >= 0) pincerek[aktpincere].aktiv = 0
        } catch (ex: Exception) { }
        aktpincere = value
        jelszofield_szoveg("")
        if (aktpincere == -1) {
            label1.text = ""
        } else {
            val p = pincerek[aktpincere]
            p.aktiv = 1
            pictureBox1.setImageResource(p.kepresource())
            label1.text = p.pincernev
            baloldal.smoothScrollToPosition(aktpincere)
        }
        adapter.notifyDataSetChanged()
    }

    fun aktpincer() = aktpincere

    /** Kezdőoldalon belépő login nevek adapter */
    private inner class pinceradapter : BaseAdapter() {
        override fun getCount() = pincerek.size
        override fun getItem(position: Int) = pincerek[position]
        /**
         * The item id is the user id, not the position.
         */
        override fun getItemId(position: Int) = pincerek[position].userid
        /**
         * Reuses recycled rows; the aktiv flag decides both text colour and background, so each
         * row is redrawn fully.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@MainWindow)
                .inflate(R.layout.pincerw, parent, false)
            val p = pincerek[position]
            val nev = v.requireViewById<TextView>(R.id.pincernev1)
            nev.text = p.pincernev
            nev.setTextColor(if (p.aktiv == 1) Color.WHITE else Color.BLACK)
            v.requireViewById<View>(R.id.gombhatter).setBackgroundResource(
                if (p.aktiv == 1) R.drawable.gombhatteraktiv else R.drawable.gombhatter)
            v.requireViewById<ImageView>(R.id.kep1).setImageResource(p.kepresource())
            return v
        }
    }

    /** Hibás jelszó esetén a háttér pirosul */
    fun pirosul() {
        try {
            // mutate() keeps the colour change from reaching other views that share the drawable.
            // If the background is not a GradientDrawable the cast throws and the flash is
            // skipped.
            val hatter = panel2.background.mutate() as GradientDrawable
            val piros = Color.argb(255, 200, 0, 0)
            // The panel turns red at once, holds for 250 ms, then fades to white over 250 ms.
            val animation = ValueAnimator.ofObject(ArgbEvaluator(), piros, Color.WHITE)
            animation.duration = 250
            animation.startDelay = 250
            animation.addUpdateListener { a -> hatter.setColor(a.animatedValue as Int) }
            hatter.setColor(piros)
            animation.start()
        } catch (ex: Exception) { }
    }

    private fun logout_MouseUp() {
        // Logout is handled by App with this screen as context.
        App.lepjelmarki(this)
    }

    /** Az aktuális nyelv zászlajának jelölése */
    private fun aktivnyelvjelol() {
        for (i in 0..5) {
            val kep = orszagok[i]
            // Only the active language's flag gets the highlight; resource 0 removes the
            // background from the others.
            kep?.setBackgroundResource(if (App.aktnyelv == i+1) R.drawable.aktiv1 else 0)
        }
    }

    /** Nyelv választás gombok lenyomása esetében szavak lekérése adatbázisból */
    private fun orszag1_Click(i: Int) {
        try {
            // The language and flag highlight change at once on the UI thread. Loading the words
            // and saving the choice in settings run on the "nyelv" thread, and only then are the
            // texts refreshed back on the UI thread. A failed save is logged, and the texts are
            // still refreshed.
            App.aktnyelv = i
            aktivnyelvjelol()
            Thread( {
                App.szavakbetolt()
                try {
                    adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                        "UPDATE settings SET modo = 1, value = ? WHERE var = 'nyelv'", App.aktnyelv.toString())
                } catch (ex1: Exception) {
                    globals.hiba(ex1.message + globals.stacktrace(ex1))
                }
                runOnUiThread { szotar(App.aktnyelv) }
            }, "nyelv").start()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
