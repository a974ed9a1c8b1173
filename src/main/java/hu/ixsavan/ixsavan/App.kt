/*
 * Holds the application's shared state in the companion of an Application subclass and fills it
 * from the local SQLite database. betoltes runs once per process. Through mindenbetolt it first
 * brings the schema up to date and seeds missing settings in sqlitecheck, then fills the word
 * maps, the settings object, the current munkanap and muszak, the base currency suffix, the
 * idoszakos discount maps and the modifier cache, and afterwards starts the sync service and the
 * other background starters. Most loaders build new collections and assign them at the end, so
 * readers get either the old or the new snapshot. ujraindit clears the loaded flag and restarts
 * from the splash activity so the next betoltes reloads everything. Beside this the companion
 * offers message dialogs, word lookups, a windows-1252 round trip for stored text, and inserts
 * into vip_tranzakcio and fruitlog that advance id counters kept in the single szinkron row.
 */
package hu.ixsavan.ixsavan

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import hu.ixsavan.ixsavan.globals.ertekl
import hu.ixsavan.ixsavan.globals.forgalommezofeltolt
import hu.ixsavan.ixsavan.globals.forgalommezok
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.Calendar
import java.util.HashMap


/**
 * Application subclass whose only instance work is onCreate; everything else lives in the
 * companion, so any code can reach the shared state without holding an instance.
 */
class App : Application() {
    /**
     * Process-wide state shared by all screens and background threads. Only betoltes (synchronized
     * on the companion), the block in kaszinoindit and the volatile betoltve flag are guarded;
     * every other field is read and written without locking. That is why the loaders fill new
     * collections first and assign them in one step at the end.
     */
    companion object {
        /**
         * Set to the application context in onCreate. It is lateinit, so any companion method that
         * touches it (gepnev, gepnevment, ujraindit, szavakbetolt, szava) throws if it runs before
         * onCreate.
         */
        lateinit var context: Context
        /**
         * Static, nullable references to screens so other code can reach them; every caller has to
         * check for null before use.
         */
        var adminform: admin? = null
        var allapotform: szinkronallapot? = null
        var kdsform: kds? = null
        var loginscr: MainWindow? = null
        var splash: splash? = null
        // a kijelölt listasor háttere (mint a sorhatter_aktiv kép)
        val listakijeloltszin = Color(0xFFB4D2FA)
        /**
         * Arfolyam of fizetoeszkoz_id 3 for the current munkanap, set by munkanapfeltolt. It is
         * null when no munkanap is open, when there is no rate row, or when the stored rate is
         * empty.
         */
        var euroar: Double? = null
        /**
         * Idoszakos discount lists keyed by termek id, termekkiszereles id and kategoria id.
         * idoszakosfeltolt rebuilds all three, and each discount row lands only in the most
         * specific map it qualifies for.
         */
        var idotermekek:            Map<Long, List<idoszakostype>>? = null
        var idotermekkiszerelesek:  Map<Long, List<idoszakostype>>? = null
        var idokategoriak:          Map<Long, List<idoszakostype>>? = null
        /**
         * Base currency suffix with a leading space, so it can be appended straight after a
         * number. alappenzbetolt overwrites it from fizetoeszkoz row 0. The exact value " Ft" also
         * sets alappenzkerek to 0 and forces the szervizafa override.
         */
        var alappenznem: String = " Ft"
        /**
         * Default helyszin id, parsed from the defstand setting in beallitasbetolt; stays 1 until
         * then, or when the setting is not a number.
         */
        var helyszin: Long = 1L
        var helyszinnev: String = ""
        /**
         * versionName of the installed package, read in onCreate; stays empty if the lookup throws
         * or the version name is null.
         */
        var verzio: String = ""
        /**
         * finishAffinity closes the given activity and every activity below it in the same task; a
         * null argument does nothing.
         */
        fun lepjelmarki(ablak: Activity?) { ablak?.finishAffinity() }
        /**
         * Current language index for the column list in szavakbetolt, 1 to 6. -1 means not read
         * yet; szavakbetolt then reads the nyelv setting and falls back to 1. beallitasbetolt
         * later overwrites it from the same setting.
         */
        var aktnyelv = -1
        /**
         * Bumped after each successful szavakbetolt. szava reads it, so Compose code that called
         * szava recomposes when the word maps are swapped.
         */
        val nyelvverzio: MutableIntState = mutableIntStateOf(0)
        /**
         * Shows an OK message on the given activity and runs utana once it is answered. Without a
         * live activity the text goes to the error log and utana runs at once, so the caller's
         * follow-up work still happens.
         */
        fun uzenet(ablak: Activity?, szoveg: CharSequence, utana: Runnable?)
        {
            // isFinishing is checked because a dialog cannot be attached to an activity that is
            // already closing.
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, msgtipus.Ok, valaszfv = { utana?.run() }).ShowDialog()
            else { hiba("uzenet (nincs ablak): $szoveg"); utana?.run() }
        }
        /**
         * Same dialog with a chosen button set; valasz receives the code of the pressed button.
         * When there is no usable activity only the log entry is written and valasz is never
         * called.
         */
        fun uzenet(ablak: Activity?, szoveg: CharSequence, tipus: msgtipus, valasz: (Int) -> Unit)
        {
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, tipus, valaszfv = valasz).ShowDialog()
            else hiba("uzenet (nincs ablak): $szoveg")
        }
    
        /**
         * Variant that also renders a Composable under the text and passes extramagassag through
         * for its height. The no-activity path works like the overload above: it logs and drops
         * the callback.
         */
        fun uzenet(ablak: Activity?, szoveg: CharSequence, tipus: msgtipus, extra: @Composable () -> Unit, extramagassag: Int, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, tipus, valaszfv = valasz, extra = extra, extramagassag = extramagassag).ShowDialog()
            else hiba("uzenet (nincs ablak): $szoveg")
        }
    
        /**
         * Ids of the open muszak and munkanap chosen by munkanapfeltolt; -1 when nothing suitable
         * is open.
         */
        var aktmuszak = -1L
        var aktmunkanap = -1L
        /**
         * Decimal places for rounding base-currency amounts: 0 when alappenznem is " Ft" or "
         * Yen", otherwise 2. Set by alappenzbetolt and used by modositokbetolt.
         */
        var alappenzkerek = 0
        var asztalform: asztalterkep? = null
        var termekform: termekfelutes? = null
        /**
         * Word maps from szavakbetolt. szavak is keyed by the exact magyar text and szavak2 by its
         * lowercase form, which gives a case-insensitive fallback. Both are replaced together
         * after a load.
         */
        var szavak: Map<String, String>? = null
        var szavak2: Map<String, String>? = null
        /**
         * Settings object filled by beallitasbetolt. It is created once and reused on every
         * reload, so references held elsewhere see the new values.
         */
        var beallitasok: FruitBeallitas? =  null
        /**
         * Set to 1 once szavakbetolt finds the customfields database. szava then looks words up
         * even while the current language is 1.
         */
        var vanecustom = 0
        /**
         * Machine id parsed from the gepid setting; -1 until beallitasbetolt succeeds.
         * munkanapfeltolt puts it into its SQL, so the settings must be loaded first.
         */
        var gepid: Long = -1
        var hazhozform: hazhozszallitas? = null
        /**
         * Compose state behind the nullable form property further down, so composables that read
         * that property recompose when it is set or cleared.
         */
        private val teyaformState = mutableStateOf<teya?>(null)
    
        /**
         * Created lazily by kaszinoindit; stays null while the kaszinolink setting is empty.
         */
        var kaszino: kaszino? = null
        /**
         * Sync service instance; null until szinkronstart runs. On a reload betoltes restarts its
         * timer instead of creating a second service.
         */
        var szinkronszerv: szinkron? = null
        /**
         * Modifier cache keyed by modositoid; modositokbetolt replaces the whole map.
         */
        var modositok: Map<Long, appmodositokgridtype> = HashMap()
    
        /**
         * Creates the kaszino object at most once: the null check and the assignment sit in one
         * synchronized block, so two threads cannot both create it. An exception from the
         * constructor is only logged, which leaves the field null and lets a later call try again.
         */
        fun kaszinoindit()
        {
            try {
                synchronized(this) {
                    // A null beallitasok counts as an empty link, so nothing starts before the
                    // settings are loaded.
                    if (kaszino == null && (beallitasok?.ertek("kaszinolink") ?: "") != "") kaszino = kaszino()
                }
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)) }
        }
    
    
        /**
         * Volatile, so a thread that polls betoltve() sees the value written by the thread that
         * ran betoltes or ujraindit.
         */
        @Volatile
        private var betoltve = false
        fun betoltve(): Boolean { return betoltve }
        /**
         * Creates the sync service and starts the two background helpers. betoltes calls it only
         * while szinkronszerv is null, so on a reload these helpers are not started again.
         */
        fun szinkronstart()
        {
            szinkronszerv = szinkron()
            termekvisszasync.indit()
            geptorles.figyelindit()
        }
    
        @Synchronized
        fun betoltes()
        {
            if (betoltve) return

            // Each loader called here catches and logs its own errors, so betoltes goes on with
            // whatever data did load.
            mindenbetolt()

            // On a reload after ujraindit the existing sync service is kept: szinkronstop is
            // cleared, and the timer is restarted with a 1000 ms interval if it was stopped.
            if (szinkronszerv == null) szinkronstart()
            else szinkronszerv?.let { sz ->
                sz.szinkronstop = 0
                // Enabled() is checked so a timer that is already running is not restarted.
                if (!sz.timer1.Enabled()) {
                    sz.timer1.Interval = 1000L
                    sz.timer1.Start()
                }
            }
            // kaszinoindit and ntak.indit run on every betoltes, including after ujraindit;
            // kaszinoindit does nothing if the object already exists.
            kaszinoindit()
            ntak.indit()

            // Set last, so a concurrent caller that sees true also sees all the state written
            // above it.
            betoltve = true
        }
    
        /**
         * Returns the saved machine name, or else builds a default from the device model and the
         * first four characters of ANDROID_ID. The default is not saved here; only gepnevment
         * stores a name.
         */
        fun gepnev() : String
        {
            // Mode 0 is MODE_PRIVATE.
            val pref = context.getSharedPreferences("ixsavan", 0)
            var nev = pref.getString("gepnev", "") ?: ""
            // An empty stored name counts as no name.
            if (nev != "") return nev
    
            // Removes every character that is not an ASCII letter or digit, so a model such as
            // "SM-T505 (Wi-Fi)" becomes "SMT505WiFi".
            val modell = Regex("[^A-Za-z0-9]").replace(Build.MODEL, "")
            // A null ANDROID_ID is treated as empty, and then the suffix is left out.
            val azon = (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "").take(4).uppercase()
    
            // Example: model SMT505 and an id starting with a1b2 give "Android-SMT505-A1B2". With
            // no ANDROID_ID the result is "Android-SMT505", without the dash.
            nev = "Android-" + modell + if (azon != "") "-" + azon else ""
            return nev
        }
        /**
         * Saves the trimmed name. apply writes to disk in the background, but the in-memory
         * preferences change at once, so the next gepnev call already returns the new name.
         */
        fun gepnevment(nev: String) {
            context.getSharedPreferences("ixsavan", 0).edit().putString("gepnev", nev.trim()).apply()
        }
    
        /**
         * Forces a full reload. The flag is cleared first, so the next betoltes does the work
         * again; then the splash activity is started.
         */
        fun ujraindit()
        {
            betoltve = false
            // Posting to the main looper lets ujraindit be called from any thread.
            Handler(Looper.getMainLooper()).post {
                val i = Intent(context, hu.ixsavan.ixsavan.splash::class.java)
                // NEW_TASK is required because the application context is not an activity.
                // CLEAR_TASK removes the existing activities, so the app starts over from the
                // splash screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(i)
            }
        }
    
        /**
         * The order matters. sqlitecheck creates the tables, columns and default settings that
         * every later query reads. beallitasbetolt sets gepid before munkanapfeltolt uses it, and
         * it creates beallitasok before alappenzbetolt writes into it.
         */
        fun mindenbetolt()
        {
            sqlitecheck()
            szavakbetolt()
            beallitasbetolt()
            munkanapfeltolt()
            alappenzbetolt()
            idoszakosfeltolt()
            forgalommezofeltolt()
        }


        
        /**
         * Code page for the byte-per-char form in which text is kept in the database;
         * ekezetconvert and ekezetconvert_vissza convert between that form and normal text.
         */
        val cp1252: Charset = Charset.forName("windows-1252")
        // Java leaves windows-1252's 0x81, 0x8D, 0x8F, 0x90 and 0x9D undefined (U+FFFD); as on Windows they keep their
        // own code here, so the UTF-8 bytes of "Á" (C3 81) and "Í" (C3 8D) survive the round trip.
        private val cp1252tabla = CharArray(256) { i -> if (i in intArrayOf(0x81, 0x8D, 0x8F, 0x90, 0x9D)) i.toChar() else String(byteArrayOf(i.toByte()), cp1252)[0] }
        /**
         * Reverse lookup from char to byte for ekezetconvert; associate keeps one byte per char.
         */
        private val cp1252kodok: Map<Char, Byte> = (0..255).associate { cp1252tabla[it] to it.toByte() }
        /**
         * Turns normal text into the stored form: each UTF-8 byte becomes the table char for that
         * byte. Example: "á" is UTF-8 C3 A1 and becomes the two chars Ã and ¡. Any exception
         * returns an empty string.
         */
        fun ekezetconvert_vissza(utf16String: String): String  { var utf = "" ; try { var utf8Bytes = utf16String.toByteArray(Charsets.UTF_8); utf = String(CharArray(utf8Bytes.size) { cp1252tabla[utf8Bytes[it].toInt() and 0xff] }) } catch (ex: java.lang.Exception) { } ; return utf }
        
        /**
         * Inverse of ekezetconvert_vissza: each char goes back to its byte through cp1252kodok,
         * and the bytes are read as UTF-8, so "Ã¡" becomes "á" again. Chars outside the table
         * become byte 63 ('?'), and plain ASCII passes through unchanged. A null input or any
         * exception returns an empty string.
         */
        fun ekezetconvert(utf16String: String?): String  { var utf = "" ; try { var utf16Bytes = utf16String?.let { s -> ByteArray(s.length) { cp1252kodok[s[it]] ?: 63.toByte() } } ?: return ""; utf = String(utf16Bytes, Charsets.UTF_8) } catch (ex: java.lang.Exception) { } ; return utf }
        
        /**
         * Backed by Compose state, so setting or clearing the form makes composables that read
         * this property recompose.
         */
        var teyaform: teya?
            get() = teyaformState.value
            set(value) { teyaformState.value = value }
    
        /**
         * Reads pulton_kenyelmi_ido of one helyi row as a number and accepts a decimal comma.
         * Returns 0.0 when the row is missing, when the text is not numeric, or after a logged
         * query error. When DB2 is null it opens and closes its own connection; a connection
         * passed in by the caller stays open.
         */
        fun pultonkentiszerviz(DB2: SQLiteDatabase?, helyiid: Long) : Double
        {
            try
            {
                // DB3 is either the caller's connection or a new one from adatbazis.kapcsolat.
                val DB3 = DB2 ?: adatbazis.kapcsolat()
                try
                {
                    adatbazis.ExecuteReader(DB3, "SELECT pulton_kenyelmi_ido FROM helyi WHERE helyi_id=?", helyiid.toString()).use { FDT0 ->
                        if (FDT0.moveToNext())
                        {
                            // Example: stored text "2,5" returns 2.5; empty or non-numeric text
                            // returns 0.0.
                            return adatbazis.mezo(FDT0, "pulton_kenyelmi_ido").replace(",", ".").toDoubleOrNull() ?: 0.0
                        }
                    }
    
                    return 0.0
    
                    // finally ezt is lefuttatja
                }
                finally { if(DB2 == null) DB3.close() }
            }
    
            catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)) }
            // Reached only after a logged exception.
            return 0.0
        }

        /**
         * Inserts a vip_tranzakcio row with the next id from the in-memory counter, then stores
         * that id in the szinkron row so the counter survives a restart. Returns 1 when done,
         * including when the upload runs in the background. Returns 0 when the row was saved but
         * not uploaded, because felhobe is false or the synchronous upload failed. Returns -1 when
         * anything threw.
         */
        fun tranzakcioinsert(ujtran: tranzakcioinserttype, DB2: SQLiteDatabase, felhobe: Boolean = true): Int
        {
            try
            {
                // Az új tranzakcióazonosító a forgalommezők számlálójából jön
                val fm = forgalommezok ?: error("tranzakcioinsert: nincs forgalommezok")
                // Example: with the counter at 41 the new row gets id 42 and the szinkron row
                // stores '42'. Only after both writes does the in-memory counter become 42, so a
                // failed INSERT leaves the counter unchanged.
                val tranid = fm.vip_tranzakcio + 1

                adatbazis.ExecuteNonQuery(DB2, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id,  helyszin_id, asztalrendeles_id, kiegyenlitendo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tranid, ujtran.vt_penznem, ujtran.ugyfel_id, ujtran.user_id, ujtran.gep_id, ujtran.datum, ujtran.osszeg,
                    ujtran.tranzakcio_tipus, ujtran.vt_munkanap_id, ujtran.helyszin_id, ujtran.asztalrendeles_id, ujtran.kiegyenlitendo)
    
                // The szinkron table holds a single row, seeded with szinkronid 1 by sqlitecheck,
                // so the UPDATE needs no WHERE clause.
                DB2.execSQL("UPDATE szinkron SET vip_tranzakcio = '" + tranid + "'")
                fm.vip_tranzakcio = tranid
                // A 0, 1 és 4 típusú tranzakciók nem kerülnek fel a felhőbe
                if (ujtran.tranzakcio_tipus != 0 && ujtran.tranzakcio_tipus != 1 && ujtran.tranzakcio_tipus != 4) {
                    // With felhobe false the local row stays, but for these types the method
                    // reports 0.
                    if (!felhobe) return 0
                    // Android forbids network calls on the main thread, so there the upload runs
                    // on a new thread and its result is not awaited. On any other thread the call
                    // is synchronous, and a failed upload turns the result into 0.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Thread { viptranzakciofelkuld(ujtran, tranid) }.start()
                    } else {
                        if (!viptranzakciofelkuld(ujtran, tranid)) return 0
                    }
                }
    
                // Types 0, 1 and 4, a successful synchronous upload and a background upload all
                // return 1.
                return 1
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)); return -1}
        }

        // A tranzakció felküldése a felhőbe; csak az "1"-re végződő válasz számít sikernek
        private fun viptranzakciofelkuld(ujtran: tranzakcioinserttype, tranid: Long): Boolean {
            // Posts the transaction fields to the cloud endpoint. An empty apikey returns false
            // without sending a request, and any exception is logged and counts as failure.
            return try {
                val apikey = beallitasok?.ertek("apikey") ?: ""
                if (apikey == "") false
                else {
                    val valasz = globals.felhopost(globals.felhocim() + "pos30/viptranzakcio3.php", listOf(
                        "apikey" to apikey,
                        "tranzakcioid" to tranid.toString(),
                        "ugyfel_id" to ujtran.ugyfel_id.toString(),
                        "user_id" to ujtran.user_id.toString(),
                        "gep_id" to ujtran.gep_id.toString(),
                        "helyszin_id" to ujtran.helyszin_id.toString(),
                        "asztalrendeles_id" to (ujtran.asztalrendeles_id?.toString() ?: ""),
                        "osszeg" to hu.ixsavan.ixsavan.tableload.Math.ToString(ujtran.osszeg).replace(',', '.'),
                        "vt_penznem" to ujtran.vt_penznem.toString(),
                        "tranzakcio_tipus" to ujtran.tranzakcio_tipus.toString(),
                        "vt_munkanap_id" to ujtran.vt_munkanap_id.toString(),
                        "kiegyenlitendo" to ujtran.kiegyenlitendo.toString()))
                    // Only the last character counts: a reply of "ok 1" succeeds, while "10" or an
                    // empty reply fails.
                    valasz.trim().endsWith("1")
                }
            } catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)); false }
        }

        // A VIP-egyenleg lekérdezése a felhőből; null, ha nincs kapcsolat vagy nem egyező a válasz
        fun vipegyenleg(vipid: Long): vipvalasztype? {
            // Returns null without a request when szinkronszerv is missing, when onlinee() is not
            // 1, or when apikey is empty.
            return try {
                if (szinkronszerv?.onlinee() != 1) null
                else {
                    val apikey = beallitasok?.ertek("apikey") ?: ""
                    if (apikey == "") null
                    else {
                        // The reply must be a JSON object; anything else throws, is logged and
                        // gives null.
                        val j = org.json.JSONObject(globals.felhopost(globals.felhocim() + "pos30/vipegyenleg3.php",
                            listOf("apikey" to apikey, "vipid" to vipid.toString())))
                        // Missing fields take defaults. A missing vipid becomes Long.MIN_VALUE, so
                        // it never matches the requested id, and a non-numeric dbid becomes 0.
                        val valasz = vipvalasztype(j.optLong("vipid", Long.MIN_VALUE), j.optDouble("egyenleg", 0.0),
                            j.optDouble("vk_points", 0.0), j.optDouble("vk_money", 0.0), j.optDouble("leemeet", 0.0),
                            j.optString("dbid", "").toIntOrNull() ?: 0)
                        // A reply about another customer is dropped, so callers get a balance only
                        // for the id they asked for.
                        if (valasz.vipid == vipid) valasz else null
                    }
                }
            } catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)); null }
        }

        /**
         * Inserts a fruitlog row with the next id from the in-memory counter and writes the new
         * counter into the szinkron row. Errors are only logged, and the caller gets no result.
         */
        fun fruigloginsert(ujlog: fruitlogtype, DB2: SQLiteDatabase)
        {
            try
            {
                // A missing forgalommezok throws here; the error is only logged and no row is
                // written.
                val fm = forgalommezok ?: error("fruigloginsert: nincs forgalommezok")
                // The in-memory counter is advanced before the INSERT. If the INSERT throws, the
                // id stays taken in memory while the szinkron row keeps the old value.
                val fruitlogid = fm.fruitlog + 1
                fm.fruitlog = fruitlogid

                val sqll = "INSERT INTO fruitlog (fruitlogid, user_id, helyszin_id, gep_id, munkanap_id, asztal_id, hivatkozas_id, datum, tipus, field1, field2, field3, asztal_rendeles_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                // Empty field1 to field3 strings are stored as NULL, not as empty text.
                adatbazis.ExecuteNonQuery(DB2, sqll,
                    fruitlogid,
                    ujlog.user_id,
                    ujlog.helyszin_id,
                    ujlog.gep_id,
                    ujlog.munkanap_id,
                    ujlog.asztal_id,
                    ujlog.hivatkozas_id,
                    ujlog.datum,
                    ujlog.tipus,
                    if(ujlog.field1 == "") null else ujlog.field1,
                    if(ujlog.field2 == "") null else ujlog.field2,
                    if(ujlog.field3 == "") null else ujlog.field3,
                    ujlog.asztal_rendeles_id)

                // Example: counter 7 gives fruitlogid 8, and the szinkron row then holds '8'.
                DB2.execSQL("UPDATE szinkron SET fruitlog = '" + fm.fruitlog + "'")
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + stacktrace(ex)) }
        }


        /**
         * Builds both word maps for the current language from the bundled lang.fru database, lets
         * customfields entries override them, then swaps the finished maps in and bumps
         * nyelvverzio. Any failure is logged and the old maps stay in place.
         */
        fun szavakbetolt()
        {
            try
            {
                if (aktnyelv == -1)
                {
                    try
                    {
                        // Runs only while no language is known: reads the nyelv setting. A missing
                        // row, a null result (through !!) or a non-number all fall back to 1.
                        aktnyelv = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT IFNULL(value, '') as value FROM settings WHERE var = 'nyelv'")!!.toInt()
                    } catch (e : Exception) {
                        aktnyelv = 1
                    }
                }
                // Also covers a stored value of -1 itself.
                if (aktnyelv == -1) aktnyelv = 1
                // New maps are filled, so readers keep using the old ones until the swap below.
                val ujszavak = HashMap<String, String>()
                val ujszavak2 = HashMap<String, String>()
                // Index 0 is unused, so aktnyelv 1 to 6 can index the array directly; any other
                // value uses the magyar column. Example: aktnyelv 3 selects nemet.
                val nyelvmezo = arrayOf("" , "magyar" , "angol" , "nemet" , "roman" , "francia" , "szlovak")
                var mezo = "magyar"
                if (aktnyelv in 1..6) mezo = nyelvmezo[aktnyelv]
                val langfru = File(context.filesDir, "lang.fru")
                // The asset is copied to internal storage on every call, overwriting the earlier
                // copy, because SQLiteDatabase can only open a file path, not an asset stream.
                context.assets.open("lang.fru").use { be ->  FileOutputStream(langfru).use { ki -> be.copyTo(ki) } }
                // Opened read-only and closed in finally, even when the query throws.
                val DBd = SQLiteDatabase.openDatabase(langfru.path, null, SQLiteDatabase.OPEN_READONLY)
                try {
                    // Rows with no text in the chosen column are skipped, so an untranslated word
                    // falls back to the source text in szava.
                    val sqll = "SELECT * FROM nyelv  WHERE " + mezo + " is not null AND " + mezo + " != '' ORDER BY magyar"
                    DBd.rawQuery(sqll, null).use { sqlr2 ->
                        while (sqlr2.moveToNext()) {
                            val magyar = adatbazis.mezo(sqlr2, "magyar")
                            val ertek = adatbazis.mezo(sqlr2, mezo)
                            // A later row with the same key overwrites an earlier one; ORDER BY
                            // magyar keeps that order the same on every load.
                            ujszavak[magyar] = ertek
                            ujszavak2[magyar.lowercase()] = ertek
                        }
                    }
                } finally {
                    DBd.close()
                }
                val customf = File(context.filesDir,"customfields")
                // customfields is optional. When present, its rows are applied after lang.fru and
                // replace entries with the same magyar key.
                if (customf.exists())
                {
                    vanecustom = 1
                    var cmezo = mezo
                    // For language 1 the override text comes from magyar2, because the magyar
                    // column is the key itself.
                    if (aktnyelv == 1) cmezo = "magyar2"
                    val DBc = SQLiteDatabase.openDatabase(customf.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        val sqll2 = "SELECT * FROM customfields  WHERE magyar is not null AND "+ cmezo + " is not null AND " + cmezo + " != '' ORDER BY magyar"
                        DBc.rawQuery(sqll2, null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val magyar1 = adatbazis.mezo(cursor, "magyar")
                                val ertek1 = adatbazis.mezo(cursor, cmezo)
                                ujszavak[magyar1] = ertek1
                                ujszavak2[magyar1.lowercase()] = ertek1
                            }
                        }
                    } finally {
                        DBc.close()
                    }
                }
                // Both maps are assigned only when complete, so a concurrent szava call never sees
                // a half-filled map.
                szavak = ujszavak
                szavak2 = ujszavak2
                // Changing this state is what makes the composables that read it in szava
                // recompose.
                nyelvverzio.intValue = nyelvverzio.intValue + 1
            }
            catch (ex : Exception)
            {
                // When anything above fails, the maps keep their previous contents and nyelvverzio
                // is not bumped.
                hiba(ex.message + stacktrace(ex))
            }
        }
        /**
         * Translates one word into the language given by nyelv, whose codes differ from aktnyelv:
         * 1 is magyar, 3 nemet, 5 roman, 10 francia, and any other code angol. If that language is
         * the current one, the cached maps are used; otherwise lang.fru is queried on disk for an
         * exact magyar match. Errors are logged, and then the input is returned.
         */
        fun szava(szo0: String, nyelv: Int): String {
            try {
                var szo = szo0
                if (szo == "") return ""

                // nyelv 0, and each code that names the current language (2, 3, or 5 for aktnyelv
                // 4, 10 for aktnyelv 5), go through the cached lookup.
                if(nyelv == 0) return szava(szo);
                if(nyelv == 1 && aktnyelv == 1) return szava(szo);
                if(nyelv == 2 && aktnyelv == 2) return szava(szo);
                if(nyelv == 3 && aktnyelv == 3) return szava(szo);
                if(nyelv == 5 && aktnyelv == 4) return szava(szo);
                if(nyelv == 10 && aktnyelv == 5) return szava(szo);
                // Source words are magyar, so without customfields the answer for language 1 is
                // the word itself.
                if(vanecustom == 0 && nyelv == 1) return szo

                var kettospont = false
                // A trailing colon is removed for the lookup and added back afterwards. Example:
                // "Asztal:" is looked up as "Asztal" and returned with the colon.
                if (szo.endsWith(":")) {
                    kettospont = true
                    szo = szo.substring(0, szo.length - 1)
                }
                var mezo = "angol"
                when(nyelv) {
                    1 -> mezo = "magyar"
                    3 -> mezo = "nemet"
                    5 -> mezo = "roman"
                    10 -> mezo = "francia"
                }
                // Starts as the stripped word, so a missing translation returns the word
                // unchanged.
                var szovissza = szo

                // If lang.fru has not been copied out yet, the word comes back untranslated.
                val langfru = File(context.filesDir, "lang.fru")
                if (langfru.exists())
                {
                    val DBd = SQLiteDatabase.openDatabase(langfru.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        // The word is bound as a parameter; the column name comes only from the
                        // fixed set chosen above.
                        val cursor: Cursor = DBd.rawQuery("SELECT " + mezo + " as szovissza FROM nyelv WHERE magyar" + " = ? AND " + mezo + " is not null AND " + mezo + " != ''", arrayOf(szo))
                        cursor.use { c ->
                            while (c.moveToNext())
                                // If several rows match, the last one read wins.
                                szovissza = c.getString(0)
                        }
                    } finally {
                        DBd.close()
                    }
                }

                return if (kettospont) szovissza + ":" else szovissza
            } catch (ex: Exception) {
                hiba(ex.message + stacktrace(ex))
            }
            // Reached only after an exception; returns the original input unchanged.
            return szo0
        }

        /**
         * Translates a word into the current language using the maps from szavakbetolt. It tries
         * an exact match first, then a lowercase match, and otherwise returns the word itself; a
         * trailing colon is kept. Example: with only "mennyiség" in szavak2, "Mennyiség:" returns
         * that entry's text plus ":". The result takes the stored translation's casing.
         */
        fun szava(szo0: String): String {
            // Reading the state makes composables recompose when the language changes
            nyelvverzio.intValue
            var szo = szo0
            // Before szavakbetolt has run, words come back untranslated.
            val sz = szavak ?: return szo
            // Language 1 without customfields means the source text already is the answer.
            if (aktnyelv == 1 && vanecustom == 0) return szo

            if (szo == "") return ""

            var kettospont = false
            var vege = ""
            try {
                if (szo.endsWith(":")) {
                    kettospont = true
                    szo = szo.substring(0, szo.length - 1)
                }

                if (kettospont) vege = ":"
                // Read once into a local, so a swap during this call cannot mix old and new maps.
                val sz2 = szavak2
                val result: String = when {
                    // An exact key wins over the lowercase one: with both "Asztal" and "asztal"
                    // stored, "Asztal" gets its own entry.
                    sz.containsKey(szo) -> sz[szo] + vege
                    sz2 != null && szo.lowercase().let { key -> sz2.containsKey(key) } ->  sz2[szo.lowercase()] + vege
                    else -> szo + vege
                }
                return result
            } catch (ex: Exception) {
                hiba(ex.message + stacktrace(ex))
            }
            return szo
        }
        /**
         * Loads every idoszakos_kedvezmeny row whose valid is NULL and groups it under the most
         * specific id it has: termekkiszereles_id first, then termek_id, then kategoria_id. Rows
         * with none of these are skipped. The three maps are assigned only after all rows are
         * read; on an error the previous maps stay.
         */
        fun idoszakosfeltolt()
        {
            try
            {
                // New maps, assigned at the end so a failed load leaves the old ones in use.
                val termekkiszerelesek = HashMap<Long, MutableList<idoszakostype>>()
                val termekek = HashMap<Long, MutableList<idoszakostype>>()
                val kategoriak = HashMap<Long, MutableList<idoszakostype>>()

                val sqll = "SELECT * FROM idoszakos_kedvezmeny WHERE valid IS NULL"
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        var cel: MutableMap<Long, MutableList<idoszakostype>>
                        var key: Long
                        // Example: a row with termek_id 5 and kategoria_id 2 but no
                        // termekkiszereles_id goes only into termekek, under key 5.
                        if (adatbazis.mezo(sqlr2, "termekkiszereles_id") != "") {
                            cel = termekkiszerelesek
                            key = ertekl(sqlr2, "termekkiszereles_id")
                        } else if(adatbazis.mezo(sqlr2, "termek_id") != "") {
                            cel = termekek
                            key = ertekl(sqlr2, "termek_id")
                        } else if(adatbazis.mezo(sqlr2, "kategoria_id") != "") {
                            cel = kategoriak
                            key = ertekl(sqlr2, "kategoria_id")
                        } else continue

                        val ujtermekkisz = idoszakostype()
                        // Empty date bounds default to 1.1 and 12.31, so a row without dates
                        // applies for the whole year.
                        if (adatbazis.mezo(sqlr2, "datum_kezdete") == "") ujtermekkisz.datum_kezdete = "1.1"
                        else ujtermekkisz.datum_kezdete = adatbazis.mezo(sqlr2, "datum_kezdete")
                        if (adatbazis.mezo(sqlr2, "datum_vege") == "") ujtermekkisz.datum_vege = "12.31"
                        else ujtermekkisz.datum_vege = adatbazis.mezo(sqlr2, "datum_vege")
                        // ertekl and ertekd parse the column text. A value that cannot be parsed
                        // throws, and the catch below then abandons the whole load.
                        ujtermekkisz.idoszak_kezdete = ertekl(sqlr2, "idoszak_kezdete").toInt()
                        ujtermekkisz.idoszak_vege = ertekl(sqlr2, "idoszak_vege").toInt()
                        ujtermekkisz.id_kedv_id = ertekl(sqlr2, "id_kedv_id")
                        ujtermekkisz.fix_ar = ertekd(sqlr2, "fix_ar")
                        ujtermekkisz.szazalekos = ertekd(sqlr2, "szazalekos")
                        ujtermekkisz.osszeg = ertekd(sqlr2, "osszeg")
                        ujtermekkisz.nap = adatbazis.mezo(sqlr2, "nap")

                        // Appends to the existing list for the key or starts a new one, so several
                        // discounts can share one id.
                        if (cel.containsKey(key)) cel[key]!!.add(ujtermekkisz)
                        else {
                            val termektomb = mutableListOf<idoszakostype>()
                            termektomb.add(ujtermekkisz)
                            cel[key] = termektomb
                        }
                    }
                }
                idotermekkiszerelesek = termekkiszerelesek
                idotermekek = termekek
                idokategoriak = kategoriak
            }
            catch (ex : Exception)
            {
                hiba(ex.message + stacktrace(ex))
            }
        }

        /**
         * Per-helyszin service fee from helyszin.szervizdij_pult, filled by beallitasbetolt.
         * pultszervizdij reads it before falling back to the global setting.
         */
        var pultonkentiszerviz = mutableMapOf<Long, Double>()
        /**
         * Empty column text gives null. Otherwise the text must parse as a Double with a dot, or a
         * NumberFormatException goes to the caller.
         */
        fun ertekd (c: Cursor, mezo: String): Double? {
            val ertek = adatbazis.mezo(c, mezo)
            if (ertek == "") {
                return null
            }
            return ertek.toDouble()
        }
        /**
         * Reads the rovidnev of fizetoeszkoz 0 as the base currency suffix and sets the rounding
         * digits from it. If the row is missing or the query fails, the previous values stay.
         */
        @SuppressLint("Recycle")
        fun alappenzbetolt() {
            try {
                var c = adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT rovidnev FROM fizetoeszkoz where fizetoeszkozid = 0"
                )
                // use closes the cursor when the block ends; the Recycle lint check is suppressed
                // because the cursor is created before it is handed to use.
                c.use { sqlr2 ->
                    if (sqlr2.moveToFirst()) {
                        alappenznem = " " + adatbazis.mezo(sqlr2, "rovidnev")
                        // Example: rovidnev "EUR" gives " EUR" and 2 decimals; "Ft" gives 0.
                        alappenzkerek = if (alappenznem != " Ft" && alappenznem != " Yen") 2 else 0
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }

            // Runs even after a failed query, using whatever alappenznem holds at that point;
            // beallitasok is null only if beallitasbetolt never ran.
            if (alappenznem == " Ft") beallitasok?.put("szervizafa", "0")

        }
        /**
         * Picks the current munkanap and muszak, then reads the arfolyam of fizetoeszkoz 3 for
         * that munkanap.
         */
        @SuppressLint("Recycle")
        fun munkanapfeltolt() {
            try {
                val db = adatbazis.kapcsolat()
                // The first half of the UNION returns open tipus 1 munkanap rows that have an open
                // tipus 2 child row on this gep (tipp 0, muszakid set). The second half returns
                // every open tipus 1 row with an empty muszakid (tipp 1). ORDER BY tipp,
                // nyitas_ido DESC therefore prefers the newest munkanap with an open muszak on
                // this gep, and only then the newest open one without.
                var c: Cursor =
                    adatbazis.ExecuteReader(
                        db,
                        "SELECT m1.munkanapid , m1.nyitas_ido, 0 as tipp, m2.munkanapid as muszakid FROM munkanap  m1 JOIN munkanap m2 ON m1.munkanapid = m2.munkanap_id AND m2.tipus = 2 AND m2.status = 0 AND m2.gep_id = " + gepid + " WHERE m1.status =0 AND m1.tipus = 1  UNION SELECT m1.munkanapid , m1.nyitas_ido, 1 as tipp, '' FROM munkanap  m1 WHERE m1.status =0 AND m1.tipus = 1 ORDER BY tipp, nyitas_ido DESC "
                    )
                c.use { sqlr2 ->
                    if (sqlr2.moveToFirst()) {
                        aktmunkanap = globals.ertekl(sqlr2, "munkanapid")
                        // Example: munkanap 10 open with muszak 11 on this gep gives aktmunkanap
                        // 10 and aktmuszak 11; if only munkanap 12 is open, aktmunkanap is 12 and
                        // aktmuszak -1.
                        aktmuszak = if (adatbazis.mezo(sqlr2, "muszakid") != "") globals.ertekl(sqlr2, "muszakid") else -1
                    } else {
                        aktmunkanap = -1
                        aktmuszak = -1
                    }
                }
                // With no open munkanap there is no rate to look up.
                if (aktmunkanap == -1L) {
                    euroar = null
                    return
                }
                c = adatbazis.ExecuteReader(
                    db,
                    "select arfolyam from munkanap_arfolyam where munkanap_id = " + aktmunkanap + " AND fizetoeszkoz_id = 3"
                )
                // A missing rate row, or an empty rate, gives null.
                c.use { sqlr2 ->
                    euroar = if (sqlr2.moveToFirst()) ertekd(sqlr2, "arfolyam") else null
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        /**
         * Reads every settings row into beallitasok, derives several flags, and loads the header
         * fields and per-helyszin fees from helyszin. Failures inside the inner try blocks are
         * ignored; any other failure is logged together with the last SQL text. modositokbetolt
         * runs in finally, so the modifier cache is rebuilt even after an error.
         */
        fun beallitasbetolt() {
            adatbazis.cacheurit()
            var sqll = ""
            try {
                // Reusing the existing object keeps references held elsewhere valid. Keys no
                // longer in the table keep their old values, since nothing is removed.
                val beall = beallitasok ?: FruitBeallitas()
                beallitasok = beall
                val db = adatbazis.kapcsolat()
                // The old emeletnevek is remembered only on a reload; on the first load it is
                // null, and no refresh is triggered.
                var regiemeletnevek: String? = null
                if (beall.containsKey("emeletnevek")) {
                    regiemeletnevek = beall.ertek("emeletnevek")
                }
                // IFNULL turns NULL values into empty text, so every setting has a string value.
                sqll = "SELECT var, IFNULL(value, '') as value FROM settings"
                var c: Cursor = adatbazis.ExecuteReader(db, sqll)
                c.use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        // Stored values are in the byte-per-char form, so each one is decoded back
                        // to normal text.
                        val mezoertek = ekezetconvert(adatbazis.mezo(sqlr2, "value"))
                        beall.put(adatbazis.mezo(sqlr2, "var"), mezoertek)
                    }
                }
                // Only a real change triggers the refresh, and only when the asztalform screen
                // exists; emeletfrissites runs on its UI thread because this loader may run on
                // another thread.
                if (regiemeletnevek != null && beall.containsKey("emeletnevek") && beall.ertek("emeletnevek") != regiemeletnevek)
                    asztalform?.let { f -> f.runOnUiThread { f.emeletfrissites() } }
                // vanfradi is reset to 0 on every load and set to 1 below only when fizetoeszkoz
                // 12 is marked as alappenznem.
                beall.put("vanfradi", "0")
                // A stored vevokijelzo of 3 is read as 6, and hpvisa 2 also switches kellokegomb
                // on; these overrides are applied again after each load.
                if (beall.ertek("vevokijelzo") == "3") beall.put("vevokijelzo", "6")
                if (beall.ertek("hpvisa") == "2") beall.put("kellokegomb", "1")
                sqll = "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1"
                c = adatbazis.ExecuteReader(db, sqll)
                // Only whether a row exists matters; its contents are not read.
                c.use { sqlr2 ->
                    if (sqlr2.count > 0) beall.put("vanfradi", "1")
                }
                // Strips a fixed address prefix from updatelink, leaving the rest of the value.
                beall.put(
                    "updatelink",
                    beall.ertek("updatelink").replace("https://download.vendor.example/", "")
                )
                // szervizdij is kept with a decimal comma; pultszervizdij turns it back into a dot
                // before parsing.
                beall.put("szervizdij", beall.ertek("szervizdij").replace('.', ','))
                try {
                    sqll =
                        "SELECT helyszinnev FROM helyszin WHERE helyszinid = '" + beall.ertek(
                            "defstand"
                        ) + "'"
                    // helyszinnev keeps its old value if the query fails.
                    helyszinnev = ekezetconvert(adatbazis.ExecuteScalar(db, sqll))
                } catch (ignored: Exception) {
                }
                try {
                    // Cleared and refilled on each load. NULL fees are skipped, so those helyszin
                    // fall back to the global setting. A fee that is not a number throws and skips
                    // the rest of this block, including the header fields below.
                    pultonkentiszerviz.clear()
                    sqll = "SELECT szervizdij_pult, helyszinid FROM helyszin"
                    c = adatbazis.ExecuteReader(db, sqll)
                    c.use { sqlr2 ->
                        while (sqlr2.moveToNext()) {
                            // Column 0 is szervizdij_pult and column 1 is helyszinid, in SELECT
                            // order.
                            if (!sqlr2.isNull(0)) {
                                val l = sqlr2.getLong(1)
                                val s = sqlr2.getString(0)
                                pultonkentiszerviz[l] = s.toDouble()
                            }
                        }
                    }
                    // Header and layout fields of the defstand helyszin, with SQL defaults for
                    // NULL columns. When that helyszin row is missing, the same defaults are put
                    // directly.
                    sqll =
                        "SELECT IFNULL(fejlec, '') as fejlec, IFNULL(fejlec2, '') as fejlec2" +
                                "  , IFNULL(szamlainfo, '') as szamlainfo, IFNULL(lablec, '') as lablec, szamlarendez" +
                                ", IFNULL(rendelesblokk, '16,16') as rendelesblokk, IFNULL(osszevon, 0) as osszevon" +
                                ", IFNULL(rendeles_osszegzes, 0) as rendeles_osszegzes" +
                                "   FROM helyszin WHERE helyszinid = '" + beall.ertek("defstand") + "'"
                    c = adatbazis.ExecuteReader(db, sqll)
                    c.use { sqlr2 ->
                        if (sqlr2.moveToFirst()) {
                            beall.put("fejlec", adatbazis.mezo(sqlr2, "fejlec"))
                            beall.put("fejlec2", adatbazis.mezo(sqlr2, "fejlec2"))
                            beall.put("szamlainfo", adatbazis.mezo(sqlr2, "szamlainfo"))
                            beall.put("lablec", adatbazis.mezo(sqlr2, "lablec"))
                            beall.put("szamlarendez", adatbazis.mezo(sqlr2, "szamlarendez"))
                            beall.put("rendelesblokk", adatbazis.mezo(sqlr2, "rendelesblokk"))
                            beall.put("rendeles_osszegzes", adatbazis.mezo(sqlr2, "rendeles_osszegzes"))
                            beall.put("osszevon", adatbazis.mezo(sqlr2, "osszevon"))
                        } else {
                            beall.put("fejlec", "")
                            beall.put("fejlec2", "")
                            beall.put("szamlainfo", "")
                            beall.put("lablec", "")
                            beall.put("szamlarendez", "")
                            beall.put("rendelesblokk", "16,16")
                            beall.put("rendeles_osszegzes", "0")
                            beall.put("osszevon", "0")
                        }
                    }
                } catch (ignored: Exception) {
                }
                // the initial status value is replaced by the hash of the API key
                if (beall.ertek("statust") != "" && beall.ertek("apikey") != "") {
                    // statust is compared with hashes of fixed words. When it matches the first
                    // one, the stored row (marked modo 1) and the in-memory value are both
                    // replaced by the MD5 of the apikey. A match with either of the other two sets
                    // globals.kellfigyelmeztetes to 1.
                    if (beall.ertek("statust") == globals.CalculateMD5Hash("micimacko")) {
                        sqll =
                            "UPDATE settings SET value = ?, modo = 1 WHERE var = 'statust'"
                        adatbazis.ExecuteNonQuery(
                            db,
                            sqll,
                            globals.CalculateMD5Hash(beall.ertek("apikey"))
                        )
                        beall.put("statust", globals.CalculateMD5Hash(beall.ertek("apikey")))
                    }
                    if (beall.ertek("statust") == globals.CalculateMD5Hash("malacka") || beall.ertek(
                            "statust"
                        ) == globals.CalculateMD5Hash(
                            "robertgida"
                        )
                    ) {
                        globals.kellfigyelmeztetes = 1
                    }
                }
                // The refresh runs on a new thread, so this loader does not wait for it.
                if (beall.ertek("saltpayvisa") == "2") Thread { globals.teyarefresh(null) }.start()
                try {
                    // Each numeric setting is parsed in its own try, so a bad value keeps only
                    // that field's previous value.
                    gepid = beall.ertek("gepid").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    helyszin = beall.ertek("defstand").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    // szavakbetolt runs before this in mindenbetolt and reads the same setting
                    // itself while aktnyelv is -1, so the word maps are normally built for this
                    // language already.
                    aktnyelv = beall.ertek("nyelv").toInt()
                } catch (ignored: Exception) {
                }
                // Replaces one old serverip value in the loaded settings.
                if (beall.ertek("serverip") == "oldvendor.example")
                    beall.put("serverip", "pos.example")
            } catch (ex: Exception) {

                // sqll holds the last statement attempted, which shows which step failed.
                globals.hiba(sqll + ex.message + globals.stacktrace(ex))
            } finally {
                modositokbetolt()
            }
        }




        /**
         * Names of the tables that sqlitecheck maintains, 74 entries. Position i must match
         * tablamezok[i] there, so a new table is appended here and its column list added under the
         * next index.
         */
        fun gettablak(): Array<String> = arrayOf("gep", "errorlog", "asztal", "asztal_rendeles", "termek", "helyszin", "kategoria", "asztal_rendeles_korok", "munkanap", "rendeles", "settings", "szinkron", "termek_kiszereles", "user", "uzenet", "borravalo", "fizetoeszkoz", "kedvezmeny", "kifizetesek", "kocka_nezet", "munkanap_arfolyam", "rendeles_kifizetes", "modositok", "kocka_meret", "menu", "tulajdonsag_vendeg", "storno", "kocka_nezetek", "rendezveny", "vip_ugyfel", "vip_szemely", "vip_sablon", "vip_kartya", "printer_sablon", "printer", "afa", "idoszakos_kedvezmeny", "printer_sablon_tarsitas", "printer_gep_szamla", "vip_tranzakcio", "rendeles_szamlak", "kiszereles", "vip_csoport", "kupon", "kedvezmeny_kategoria", "jog_szintek", "asztal_rendeles_nevek", "rendeles_blokk", "asztal_rendeles_szamlak", "vip_konto", "asztal_rendeles_kupon", "szavak", "tulajdonsagcsoport", "tulajdonsag", "modcsoport", "modcsoport_modositok", "fruitlog", "hazhoz_varos", "hazhoz_utca", "hazhoz_utca_iranyitoszam", "hazhoz_ugyfel", "hazhoz_cimek", "hazhoz_futar", "hazhoz_futardij", "termek_kepek", "hazhoz_netpincer", "hazhoz_netpincer_penzparos", "hazhoz_futartranzakcio", "rendeles_szamlak_afa", "hazhoz_wolt", "rendeles_modositok", "hazhoz_honlap", "hazhoz_honlap_penzparos", "kaszino_megjegyzes")

        
        /**
         * Rebuilds the modifier cache from modositok rows that have a name. On an error the old
         * map stays.
         */
        fun modositokbetolt() {
            try {
                val ujmodositok = HashMap<Long, appmodositokgridtype>()                        
                val sqll = "SELECT modositoid, modosito_nev, IFNULL(felar, 0) as felar, IFNULL(modosito_tipus, 0) as modosito_tipus, IFNULL(modosito_mennyiseg, 0) as modosito_mennyiseg  FROM modositok WHERE modosito_nev is not null"
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { sqlr ->
                    while (sqlr.moveToNext()) {
                        var ujmodosito = appmodositokgridtype()
                        // Numeric columns are read as text and parsed through Double, so both "15"
                        // and "15.0" become 15.
                        ujmodosito.modositoid = adatbazis.mezo(sqlr, "modositoid").toDouble().toLong()
                        ujmodosito.modosito_tipus = adatbazis.mezo(sqlr, "modosito_tipus").toDouble().toInt()
                        ujmodosito.modosito_mennyiseg = adatbazis.mezo(sqlr, "modosito_mennyiseg").toDouble()
                        // Stored names are in the byte-per-char form and are decoded here.
                        ujmodosito.modosito_nev = ekezetconvert(adatbazis.mezo(sqlr, "modosito_nev"))                                                                                               
                        val felar = adatbazis.mezo(sqlr, "felar").toDouble()
                        // modosito_teljesar_total always keeps the stored felar as is.
                        ujmodosito.modosito_teljesar_total = felar
                        // When beallitasok reports forditottszerviz 0, the price is used
                        // unchanged. Otherwise the service fee is taken out: felar 1270 with
                        // szervizdij 12 gives 1270 / 1.12 = 1133.93 with 2 decimals, or 1134 with
                        // 0. A null beallitasok also takes this second branch with a fee of 0,
                        // which only rounds felar.
                        if (beallitasok?.forditottszerviz == 0) {
                            ujmodosito.modosito_teljesar_forditott_szerviz = felar
                        } else {
                            // surcharge with the service fee taken out
                            ujmodosito.modosito_teljesar_forditott_szerviz = Math.Round(felar / (1 + (beallitasok?.szervizdij ?: 0.0)/100), alappenzkerek, MidpointRounding.AwayFromZero)
                        }
                        // If two rows share a modositoid, the last one read stays.
                        ujmodositok[ujmodosito.modositoid] = ujmodosito
                    }
                }
                modositok = ujmodositok
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }


        /**
         * Service fee percent for a helyszin: its own szervizdij_pult if set, else the global
         * szervizdij setting with its comma turned back into a dot, else 0.0. Example: no entry
         * for helyszin 3 and a setting of "12,5" give 12.5.
         */
        fun pultszervizdij(helyszinid: Long): Double {
            return pultonkentiszerviz[helyszinid]
                ?: beallitasok?.ertek("szervizdij")?.trim()?.replace(',', '.')?.toDoubleOrNull()
                ?: 0.0
        }



        /**
         * Minutes since local midnight in the device time zone; 13:45 gives 825.
         */
        fun curperc() : Int {
            val rightNow = Calendar.getInstance()
            val hourI = rightNow.get(Calendar.HOUR_OF_DAY)
            val minute = rightNow.get(Calendar.MINUTE)
            return hourI * 60 + minute
        }

        @JvmField
        var maxmodos: Long = 0

        // Creates or upgrades the local SQLite schema, adds missing indexes and seeds default settings.
        fun sqlitecheck() {
            // Declared outside the try, so the catch can log the statement that failed.
            var sqll = ""
            try {
                // határozza meg, hogy milyen mezők legyenek a sqlitebe
                val tablak = gettablak()
                // One list per table, in gettablak order. Each entry is "name,type", and the first
                // entry of a list becomes the primary key when the table is created.
                val tablamezok = Array(
                    tablak.size
                ) { mutableListOf<String>() }
                // sqlite db check (create new tables and columns)
                val DB = adatbazis.kapcsolat()
                // gepid
                tablamezok[0].add("gepid,int")
                // After gepid, the gep table carries a bigint column named after each of many
                // other tables, plus one text column.
                tablamezok[0].add("uzenet,bigint")
                tablamezok[0].add("borravalo,bigint")
                tablamezok[0].add("rendeles_kifizetes,bigint")
                tablamezok[0].add("kifizetesek,bigint")
                tablamezok[0].add("munkanap,bigint")
                tablamezok[0].add("asztal_rendeles,bigint")
                tablamezok[0].add("rendeles,bigint")
                tablamezok[0].add("termek,bigint")
                tablamezok[0].add("asztal,bigint")
                tablamezok[0].add("termek_kiszereles,bigint")
                tablamezok[0].add("kategoria,bigint")
                tablamezok[0].add("kedvezmeny,bigint")
                tablamezok[0].add("fizetoeszkoz,bigint")
                tablamezok[0].add("munkanap_arfolyam,bigint")
                tablamezok[0].add("modositok,bigint")
                tablamezok[0].add("afa,bigint")
                tablamezok[0].add("kocka_meret,bigint")
                tablamezok[0].add("menu,bigint")

                tablamezok[0].add("printer,bigint")
                tablamezok[0].add("kocka_nezet,bigint")
                tablamezok[0].add("kocka_nezetek,bigint")
                tablamezok[0].add("idoszakos_kedvezmeny,bigint")
                tablamezok[0].add("storno,bigint")
                tablamezok[0].add("rendezveny,bigint")
                tablamezok[0].add("vip_kartya,bigint")
                tablamezok[0].add("vip_sablon,bigint")
                tablamezok[0].add("vip_szemely,bigint")
                tablamezok[0].add("vip_ugyfel,bigint")
                tablamezok[0].add("printer_sablon,bigint")
                tablamezok[0].add("printer_sablon_tarsitas,bigint")
                tablamezok[0].add("vip_tranzakcio,bigint")
                tablamezok[0].add("printer_gep_szamla,bigint")
                tablamezok[0].add("rendeles_szamlak,bigint")
                tablamezok[0].add("kiszereles,bigint")
                tablamezok[0].add("kedvezmeny_kategoria,bigint")
                tablamezok[0].add("user,bigint")
                tablamezok[0].add("jog_szintek,bigint")
                tablamezok[0].add("asztal_rendeles_nevek,bigint")
                tablamezok[0].add("rendeles_blokk,bigint")
                tablamezok[0].add("asztal_rendeles_szamlak,bigint")
                tablamezok[0].add("asztal_rendeles_kupon,bigint")
                tablamezok[0].add("szavak,bigint")
                tablamezok[0].add("tulajdonsag,bigint")
                tablamezok[0].add("tulajdonsagcsoport,bigint")
                tablamezok[0].add("tulajdonsag_vendeg,bigint")
                tablamezok[0].add("vip_csoport,bigint")
                tablamezok[0].add("kupon,bigint")
                tablamezok[0].add("hazhoz_cimek,bigint")
                tablamezok[0].add("hazhoz_futar,bigint")
                tablamezok[0].add("hazhoz_futardij,bigint")
                tablamezok[0].add("hazhoz_ugyfel,bigint")
                tablamezok[0].add("hazhoz_utca,bigint")
                tablamezok[0].add("hazhoz_utca_iranyitoszam,bigint")
                tablamezok[0].add("hazhoz_varos,bigint")
                tablamezok[0].add("emai,text")
                // errorlog
                tablamezok[1].add("errorlog,bigint")
                // Type strings such as tinyint, varchar(n), mediumtext and datetime go straight
                // into the SQL. SQLite accepts any type name and maps it to an affinity, so
                // varchar lengths are not enforced.
                tablamezok[1].add("szoveg,text")
                tablamezok[1].add("ido,datetime")
                tablamezok[1].add("gepid,int")
                tablamezok[1].add("syncfel,tinyint")
                // asztal
                tablamezok[2].add("asztalid,bigint")
                // asztalid becomes the primary key. Only a column declared exactly INTEGER PRIMARY
                // KEY aliases the SQLite rowid, so keys declared bigint or int are ordinary unique
                // keys.
                tablamezok[2].add("szint,int")
                tablamezok[2].add("posx,int")
                tablamezok[2].add("posy,int")
                tablamezok[2].add("szog,int")
                tablamezok[2].add("kep,varchar(100)")
                tablamezok[2].add("szek,int")
                tablamezok[2].add("meretx,int")
                tablamezok[2].add("meretz,int")
                tablamezok[2].add("valid,tinyint")
                tablamezok[2].add("nev,varchar(200)")
                tablamezok[2].add("alakzat,tinyint")
                tablamezok[2].add("hatterszin,tinyint")
                tablamezok[2].add("betuszin,tinyint")
                tablamezok[2].add("gep_id,int")
                tablamezok[2].add("emelet,tinyint")
                tablamezok[2].add("aktfizet,float")
                tablamezok[2].add("nyit_osszeg,int")
                tablamezok[2].add("jogszintek,text")
                tablamezok[2].add("avip_id,bigint")
                tablamezok[2].add("nincsszerviz,tinyint")
                tablamezok[2].add("atulkeres,tinyint")
                tablamezok[2].add("syncfel,tinyint")
                // asztal_rendeles
                tablamezok[3].add("asztalrendelesid,bigint")
                // Columns are only ever added or dropped by name, so changing a type in these
                // lists does not alter an existing database. That is why vip_ugyfel.szemelyzet
                // needs its own rebuild step further down.
                tablamezok[3].add("munkanap_id,bigint")
                tablamezok[3].add("asztal_id,bigint")
                tablamezok[3].add("gep_id,bigint")
                tablamezok[3].add("kedvezmeny_id,bigint")
                tablamezok[3].add("rendeles_user_id,bigint")
                tablamezok[3].add("virt_nev,text")
                tablamezok[3].add("partner_id,bigint")
                tablamezok[3].add("status,tinyint")
                tablamezok[3].add("szekszam,int")
                tablamezok[3].add("mennyiido,int")
                tablamezok[3].add("kezdoido,datetime")
                tablamezok[3].add("elkuldido,datetime")
                tablamezok[3].add("vegeido,datetime")
                tablamezok[3].add("nyelv_id,varchar(11)")
                tablamezok[3].add("zaras_osszeg,double")
                tablamezok[3].add("zaras_borravalo,double")
                tablamezok[3].add("zaras_kedvezmeny,double")
                tablamezok[3].add("zaras_szervizdij,double")
                tablamezok[3].add("szervizdij_penznem,bigint")
                tablamezok[3].add("szervizdij,double")
                tablamezok[3].add("helyszin_id,bigint")
                tablamezok[3].add("vip_id,bigint")
                tablamezok[3].add("vevohivo,bigint")
                tablamezok[3].add("astorno_id,bigint")
                tablamezok[3].add("rendeles_szam,int")
                tablamezok[3].add("aktiv_kor,tinyint")
                tablamezok[3].add("hazhozcim_id,bigint")
                tablamezok[3].add("hazhozfutar_id,bigint")
                tablamezok[3].add("hazhoz_tipus,tinyint")
                tablamezok[3].add("hazhoz_futardijlead,float")
                tablamezok[3].add("hazhoz_futardij,float")
                tablamezok[3].add("hazhoz_szamlacim,text")
                tablamezok[3].add("elonyugta_nyomdb,tinyint")
                tablamezok[3].add("elonyugta_penznem,bigint")
                tablamezok[3].add("hp_kartyaszam,varchar(100)")
                tablamezok[3].add("kiosk_uuid,varchar(50)")
                tablamezok[3].add("kiosk_adatok,varchar(200)")
                tablamezok[3].add("kiosk_terminal,varchar(50)")
                tablamezok[3].add("kiosk_fizetve,tinyint")
                tablamezok[3].add("kiosk_vonalkod,varchar(50)")
                tablamezok[3].add("kiosk_prior,varchar(100)")
                tablamezok[3].add("asztal_rendeles_megjegyzes,text")
                tablamezok[3].add("aktivelvitel,tinyint")
                tablamezok[3].add("invoiced,tinyint")
                tablamezok[3].add("hazhoznemvoltmeg,tinyint")
                tablamezok[3].add("reszfizetes,tinyint")
                tablamezok[3].add("akord1,double")
                tablamezok[3].add("akord2,double")
                tablamezok[3].add("foodora_rsz_dij,double")
                tablamezok[3].add("foodora_kedvezmeny,double")
                tablamezok[3].add("repoharszamlak,varchar(255)")
                tablamezok[3].add("mohuvonalkodok,varchar(255)")
                tablamezok[3].add("tableverzum_id,bigint")
                tablamezok[3].add("kaszino_uuid,varchar(255)")
                tablamezok[3].add("syncfel,tinyint")
                // termek
                tablamezok[4].add("termekid,bigint")
                // Column order matters only for new tables; on an existing table a missing column
                // is appended at the end by ALTER TABLE.
                tablamezok[4].add("nev,varchar(200)")
                tablamezok[4].add("leiras,varchar(200)")
                tablamezok[4].add("ard,float")
                tablamezok[4].add("szulo,bigint")
                tablamezok[4].add("szint,int")
                tablamezok[4].add("termek_mod,text")
                tablamezok[4].add("termek_mod_pont,tinyint")
                tablamezok[4].add("termek_mod_kot,text")
                tablamezok[4].add("termek_mod_kot_pont,tinyint")
                tablamezok[4].add("menu_id,bigint")
                tablamezok[4].add("inaktiv,tinyint")
                tablamezok[4].add("afa_id,bigint")
                tablamezok[4].add("szin,text")
                tablamezok[4].add("kapkedvez,tinyint")
                tablamezok[4].add("repohar,tinyint")
                tablamezok[4].add("termekszerviz,tinyint")
                tablamezok[4].add("visszaszamlalos,tinyint")
                tablamezok[4].add("visszaszamlalosdarab,int")
                tablamezok[4].add("drs,tinyint")
                tablamezok[4].add("termekkiszkapcs,bigint")
                tablamezok[4].add("vankore,tinyint")
                tablamezok[4].add("pult_lat1,tinyint")
                tablamezok[4].add("pult_lat2,tinyint")
                tablamezok[4].add("pult_lat3,tinyint")
                tablamezok[4].add("pult_lat4,tinyint")
                tablamezok[4].add("pult_lat5,tinyint")
                tablamezok[4].add("pult_lat6,tinyint")
                tablamezok[4].add("pult_lat7,tinyint")
                tablamezok[4].add("pult_lat8,tinyint")
                tablamezok[4].add("pult_lat9,tinyint")
                tablamezok[4].add("pult_lat10,tinyint")
                tablamezok[4].add("pult_lat11,tinyint")
                tablamezok[4].add("pult_lat12,tinyint")
                tablamezok[4].add("pult_lat13,tinyint")
                tablamezok[4].add("pult_lat14,tinyint")
                tablamezok[4].add("pult_lat15,tinyint")
                tablamezok[4].add("pult_lat16,tinyint")
                tablamezok[4].add("pult_lat17,tinyint")
                tablamezok[4].add("pult_lat18,tinyint")
                tablamezok[4].add("pult_lat19,tinyint")
                tablamezok[4].add("pult_lat20,tinyint")
                tablamezok[4].add("pult_lat21,tinyint")
                tablamezok[4].add("pult_lat22,tinyint")
                tablamezok[4].add("pult_lat23,tinyint")
                tablamezok[4].add("pult_lat24,tinyint")
                tablamezok[4].add("pult_lat25,tinyint")
                tablamezok[4].add("pult_lat26,tinyint")
                tablamezok[4].add("pult_lat27,tinyint")
                tablamezok[4].add("pult_lat28,tinyint")
                tablamezok[4].add("pult_lat29,tinyint")
                tablamezok[4].add("pult_lat30,tinyint")
                tablamezok[4].add("versenyt,tinyint")
                tablamezok[4].add("ntakkat,tinyint")
                tablamezok[4].add("jegy,tinyint")
                tablamezok[4].add("jegy_korcsoport,tinyint")
                tablamezok[4].add("jegy_jegyervenyessegtipusa,tinyint")
                tablamezok[4].add("kiosk,tinyint")
                tablamezok[4].add("tarifa,text")
                tablamezok[4].add("termekora,varchar(24)")
                tablamezok[4].add("csoport,int")
                tablamezok[4].add("modo,varchar(10)")
                tablamezok[4].add("elvmod,bigint")
                tablamezok[4].add("syncfel,tinyint")
                // helyszin
                tablamezok[5].add("helyszinid,int")
                // beallitasbetolt reads helyszinnev, szervizdij_pult and the fejlec to
                // rendeles_osszegzes columns from this table.
                tablamezok[5].add("helyszinnev,varchar(100)")
                tablamezok[5].add("helyszintipus,varchar(100)")
                tablamezok[5].add("printer_id,int")
                tablamezok[5].add("logo,mediumtext")
                tablamezok[5].add("fejlec,text")
                tablamezok[5].add("fejlec2,text")
                tablamezok[5].add("lablec,text")
                tablamezok[5].add("szamlainfo,text")
                tablamezok[5].add("szamlarendez,varchar(50)")
                tablamezok[5].add("osszevon,tinyint")
                tablamezok[5].add("rendelesblokk,varchar(50)")
                tablamezok[5].add("ntakazon,varchar(255)")
                tablamezok[5].add("ntakproviderid,int")
                tablamezok[5].add("rendeles_osszegzes,tinyint")
                tablamezok[5].add("szervizdij_pult,double")
                tablamezok[5].add("syncfel,tinyint")
                tablamezok[5].add("modo,varchar(10)")
                // kategoria
                tablamezok[6].add("kategoriaid,bigint")
                tablamezok[6].add("kategorianev,varchar(200)")
                tablamezok[6].add("kategorialeiras,varchar(200)")
                tablamezok[6].add("kategoriaszulo,bigint")
                tablamezok[6].add("kategoriaszint,int")
                tablamezok[6].add("afa_id,bigint")
                tablamezok[6].add("helyszin_id,bigint")
                tablamezok[6].add("printer_id,int")
                tablamezok[6].add("szin,text")
                tablamezok[6].add("kapkedvez,tinyint")
                tablamezok[6].add("kateg_mod,text")
                tablamezok[6].add("kateg_mod_pont,int")
                tablamezok[6].add("kateg_kotmod,text")
                tablamezok[6].add("kateg_kotmod_pont,int")
                tablamezok[6].add("kat_inaktiv,tinyint")
                tablamezok[6].add("kat_vankore,tinyint")
                tablamezok[6].add("pult_lat1,tinyint")
                tablamezok[6].add("pult_lat2,tinyint")
                tablamezok[6].add("pult_lat3,tinyint")
                tablamezok[6].add("pult_lat4,tinyint")
                tablamezok[6].add("pult_lat5,tinyint")
                tablamezok[6].add("pult_lat6,tinyint")
                tablamezok[6].add("pult_lat7,tinyint")
                tablamezok[6].add("pult_lat8,tinyint")
                tablamezok[6].add("pult_lat9,tinyint")
                tablamezok[6].add("pult_lat10,tinyint")
                tablamezok[6].add("pult_lat11,tinyint")
                tablamezok[6].add("pult_lat12,tinyint")
                tablamezok[6].add("pult_lat13,tinyint")
                tablamezok[6].add("pult_lat14,tinyint")
                tablamezok[6].add("pult_lat15,tinyint")
                tablamezok[6].add("pult_lat16,tinyint")
                tablamezok[6].add("pult_lat17,tinyint")
                tablamezok[6].add("pult_lat18,tinyint")
                tablamezok[6].add("pult_lat19,tinyint")
                tablamezok[6].add("pult_lat20,tinyint")
                tablamezok[6].add("pult_lat21,tinyint")
                tablamezok[6].add("pult_lat22,tinyint")
                tablamezok[6].add("pult_lat23,tinyint")
                tablamezok[6].add("pult_lat24,tinyint")
                tablamezok[6].add("pult_lat25,tinyint")
                tablamezok[6].add("pult_lat26,tinyint")
                tablamezok[6].add("pult_lat27,tinyint")
                tablamezok[6].add("pult_lat28,tinyint")
                tablamezok[6].add("pult_lat29,tinyint")
                tablamezok[6].add("pult_lat30,tinyint")
                tablamezok[6].add("kat_sorrend,int")
                tablamezok[6].add("modo,varchar(10)")
                tablamezok[6].add("syncfel,tinyint")
                // Asztal_rendeles_korok
                tablamezok[7].add("asztalrendeleskorokid,bigint")
                tablamezok[7].add("asztal_rendeles_id,bigint")
                tablamezok[7].add("kor_mehet,bigint")
                tablamezok[7].add("kor_ido,datetime")
                tablamezok[7].add("tipus,tinyint")
                tablamezok[7].add("syncfel,tinyint")
                // munkanap
                tablamezok[8].add("munkanapid,bigint")
                // munkanap_id links a tipus 2 row to its tipus 1 parent; munkanapfeltolt joins on
                // it together with status 0 and gep_id.
                tablamezok[8].add("munkanap_id,bigint")
                tablamezok[8].add("status,tinyint")
                tablamezok[8].add("tipus,tinyint")
                tablamezok[8].add("user_id,bigint")
                tablamezok[8].add("zaro_user_id,bigint")
                tablamezok[8].add("zaras_ido,datetime")
                tablamezok[8].add("pult_id,int")
                tablamezok[8].add("gep_id,int")
                tablamezok[8].add("nyitas_ido,datetime")
                tablamezok[8].add("osszeg,float")
                tablamezok[8].add("borravalo,float")
                tablamezok[8].add("fc,tinyint")
                tablamezok[8].add("syncfel,tinyint")
                // rendeles
                tablamezok[9].add("rendelesid,bigint")
                tablamezok[9].add("asztal_rendeles_id,bigint")
                tablamezok[9].add("termek_nev,text")
                tablamezok[9].add("ter_ki_id,bigint")
                tablamezok[9].add("gep_id,int")
                tablamezok[9].add("termek_id,bigint")
                tablamezok[9].add("termek_db,double")
                tablamezok[9].add("menu_db,double")
                tablamezok[9].add("termek_db_modos,double")
                tablamezok[9].add("termek_ar,double")
                tablamezok[9].add("storno_id,int")
                tablamezok[9].add("szek_id,int")
                tablamezok[9].add("rendelesido,datetime")
                tablamezok[9].add("kiadasido,datetime")
                tablamezok[9].add("user_id,bigint")
                tablamezok[9].add("rend_user_id,bigint")
                tablamezok[9].add("kedvezmeny_id,bigint")
                tablamezok[9].add("kedvezmeny_szzlk,double")
                tablamezok[9].add("kedvezmeny_kupon,double")
                tablamezok[9].add("kedvezmeny_osszeg,double")
                tablamezok[9].add("fizetve,double")
                tablamezok[9].add("fizetett_ar,double")
                tablamezok[9].add("szerviz_ertek,double")
                tablamezok[9].add("modosito_osszeg,double")
                tablamezok[9].add("modositok,text")
                tablamezok[9].add("extra_modos,text")
                tablamezok[9].add("kds_megkapta,tinyint")
                tablamezok[9].add("kds_kiadva,tinyint")
                tablamezok[9].add("idoszakos_ar,double")
                tablamezok[9].add("menu_id,bigint")
                tablamezok[9].add("nyomt,tinyint")
                tablamezok[9].add("rpult_id,bigint")
                tablamezok[9].add("kor_szam,tinyint")
                tablamezok[9].add("tar_ido,int")
                tablamezok[9].add("tar_start,int")
                tablamezok[9].add("r_tarifa,text")
                tablamezok[9].add("rafaertek,tinyint")
                tablamezok[9].add("elvitel,tinyint")
                tablamezok[9].add("rdrs,tinyint")
                tablamezok[9].add("rkapcsid,bigint")
                tablamezok[9].add("rtermekszerviz,tinyint")
                tablamezok[9].add("rrepohar,tinyint")
                tablamezok[9].add("modo,varchar(10)")
                tablamezok[9].add("syncfel,tinyint")
                // settings
                tablamezok[10].add("var,varchar(50)")
                // var is the primary key, so each setting name exists once; the seeding loop
                // checks for the name before it inserts.
                tablamezok[10].add("value,longtext")
                tablamezok[10].add("modo,varchar(10)")
                // Szinkron
                tablamezok[11].add("szinkronid,int")
                // szinkronid is the key of the single row seeded at the end of this method. The
                // vip_tranzakcio and fruitlog columns hold the last ids written by
                // tranzakcioinsert and fruigloginsert.
                tablamezok[11].add("modositas,bigint")
                tablamezok[11].add("modositas2,bigint")
                tablamezok[11].add("asztal_rendeles_korok,bigint")
                tablamezok[11].add("gep,int")
                tablamezok[11].add("vip_tranzakcio,bigint")
                tablamezok[11].add("asztal_rendeles,bigint")
                tablamezok[11].add("rendeles,bigint")
                tablamezok[11].add("asztal_rendeles_szamlak,bigint")
                tablamezok[11].add("rendeles_kifizetes,bigint")
                tablamezok[11].add("borravalo,bigint")
                tablamezok[11].add("asztal_rendeles_kupon,bigint")
                tablamezok[11].add("storno,bigint")
                tablamezok[11].add("rendeles_szamlak,bigint")
                tablamezok[11].add("rendeles_blokk,bigint")
                tablamezok[11].add("tulajdonsag_vendeg,bigint")
                tablamezok[11].add("asztal_rendeles_nevek,bigint")
                tablamezok[11].add("errorlog,bigint")
                tablamezok[11].add("fruitlog,bigint")
                tablamezok[11].add("hazhoz_futartranzakcio,bigint")
                tablamezok[11].add("rendeles_szamlak_afa,bigint")
                tablamezok[11].add("hazhoz_netpincer,bigint")
                tablamezok[11].add("hazhoz_wolt,bigint")
                tablamezok[11].add("rendeles_modositok,bigint")
                // hazhoz_honlap-hoz kell
                tablamezok[11].add("hazhoz_honlap,bigint")
                tablamezok[11].add("kifizetesek,bigint")
                tablamezok[11].add("helyszin,int")
                // termek_kiszereles
                tablamezok[12].add("termekkiszerelesid,bigint")
                tablamezok[12].add("termek_id,bigint")
                tablamezok[12].add("kiszereles,varchar(100)")
                tablamezok[12].add("ar,float")
                tablamezok[12].add("alapkisz,tinyint")
                tablamezok[12].add("kiszereles_id,bigint")
                tablamezok[12].add("kisz_valid,tinyint")
                tablamezok[12].add("pult_ar_1,double")
                tablamezok[12].add("pult_ar_2,double")
                tablamezok[12].add("pult_ar_3,double")
                tablamezok[12].add("pult_ar_4,double")
                tablamezok[12].add("pult_ar_5,double")
                tablamezok[12].add("pult_ar_6,double")
                tablamezok[12].add("pult_ar_7,double")
                tablamezok[12].add("pult_ar_8,double")
                tablamezok[12].add("pult_ar_9,double")
                tablamezok[12].add("pult_ar_10,double")
                tablamezok[12].add("pult_ar_11,double")
                tablamezok[12].add("pult_ar_12,double")
                tablamezok[12].add("pult_ar_13,double")
                tablamezok[12].add("pult_ar_14,double")
                tablamezok[12].add("pult_ar_15,double")
                tablamezok[12].add("pult_ar_16,double")
                tablamezok[12].add("pult_ar_17,double")
                tablamezok[12].add("pult_ar_18,double")
                tablamezok[12].add("pult_ar_19,double")
                tablamezok[12].add("pult_ar_20,double")
                tablamezok[12].add("pult_ar_21,double")
                tablamezok[12].add("pult_ar_22,double")
                tablamezok[12].add("pult_ar_23,double")
                tablamezok[12].add("pult_ar_24,double")
                tablamezok[12].add("pult_ar_25,double")
                tablamezok[12].add("pult_ar_26,double")
                tablamezok[12].add("pult_ar_27,double")
                tablamezok[12].add("pult_ar_28,double")
                tablamezok[12].add("pult_ar_29,double")
                tablamezok[12].add("pult_ar_30,double")
                tablamezok[12].add("vonalkod,varchar(50)")
                tablamezok[12].add("netpincerazon,varchar(50)")
                tablamezok[12].add("honlapazon,varchar(50)")
                tablamezok[12].add("ntakkisz,tinyint")
                tablamezok[12].add("valtoszam,double")
                tablamezok[12].add("modo,varchar(10)")
                tablamezok[12].add("syncfel,tinyint")

                // USER
                tablamezok[13].add("userid,bigint")
                tablamezok[13].add("login,varchar(50)")
                tablamezok[13].add("password,varchar(200)")
                tablamezok[13].add("nev,varchar(200)")
                tablamezok[13].add("valid,tinyint")
                tablamezok[13].add("utlsobelepesideje,varchar(20)")
                tablamezok[13].add("utolsobelepes_eszkoz_id,int")
                tablamezok[13].add("email,varchar(200)")
                tablamezok[13].add("jog_szint_id,bigint")
                tablamezok[13].add("kep,tinyint")
                tablamezok[13].add("jogok,varchar(255)")
                tablamezok[13].add("kartyaszam,varchar(100)")
                tablamezok[13].add("belepve,tinyint")
                tablamezok[13].add("tanulouser,tinyint")
                tablamezok[13].add("HelloPayID,varchar(100)")
                tablamezok[13].add("demouser,tinyint")
                tablamezok[13].add("syncfel,tinyint")
                // uzenet
                tablamezok[14].add("uzenet_id,bigint")
                tablamezok[14].add("fontos,tinyint")
                tablamezok[14].add("targy,text")
                tablamezok[14].add("user_felado_id,bigint")
                tablamezok[14].add("user_cimzett_id,bigint")
                tablamezok[14].add("hely_cimzett_id,int")
                tablamezok[14].add("uzenet,text")
                tablamezok[14].add("gep_id,int")
                tablamezok[14].add("datum,text")
                tablamezok[14].add("olvasva,tinyint")
                tablamezok[14].add("syncfel,tinyint")
                // borravalo
                tablamezok[15].add("borravaloid,bigint")
                tablamezok[15].add("borravalo_osszeg,double")
                tablamezok[15].add("asztal_rendeles_id,bigint")
                tablamezok[15].add("gep_id,int")
                tablamezok[15].add("user_id,bigint")
                tablamezok[15].add("bstorno_id,bigint")
                // pénznem kell
                tablamezok[15].add("penznem,bigint")
                tablamezok[15].add("szamlak_id,bigint")
                tablamezok[15].add("syncfel,tinyint")
                // fizetoeszkoz
                tablamezok[16].add("fizetoeszkozid,bigint")
                tablamezok[16].add("hosszunev,text")
                // alappenzbetolt reads rovidnev of row 0 as the base currency, and beallitasbetolt
                // checks alappenznem on row 12 for vanfradi.
                tablamezok[16].add("rovidnev,text")
                tablamezok[16].add("rnev,text")
                tablamezok[16].add("leadoba,tinyint")
                // lehet alap a pénznem vagy sem
                tablamezok[16].add("alappenznem,tinyint")
                tablamezok[16].add("fpatkuld,tinyint")
                tablamezok[16].add("adoparos1,varchar(50)")
                tablamezok[16].add("adoparos2,varchar(50)")
                tablamezok[16].add("ntakparos,varchar(50)")
                tablamezok[16].add("syncfel,tinyint")
                // kedvezmeny
                tablamezok[17].add("kedvezmenyid,bigint")
                tablamezok[17].add("kedvezmeny_nev,text")
                tablamezok[17].add("kedv_jogosultsag_szint,bigint")
                tablamezok[17].add("szazalek,double")
                tablamezok[17].add("valid,tinyint")
                tablamezok[17].add("syncfel,tinyint")
                // kifizetesek
                tablamezok[18].add("kifizetesid,bigint")
                tablamezok[18].add("munkanap_id,bigint")
                tablamezok[18].add("muszak_id,bigint")
                tablamezok[18].add("pult_id,int")
                tablamezok[18].add("user_id,bigint")
                tablamezok[18].add("gep_id,text")
                tablamezok[18].add("datum,datetime")
                tablamezok[18].add("alairas,text")
                tablamezok[18].add("kifizeto,text")
                tablamezok[18].add("atvevo,text")
                tablamezok[18].add("osszeg,int")
                tablamezok[18].add("jogcim,text")
                tablamezok[18].add("megjegyzes,text")
                tablamezok[18].add("syncfel,tinyint")
                // kockanezet
                tablamezok[19].add("kockanezetid,bigint")
                tablamezok[19].add("pult_id,bigint")
                tablamezok[19].add("termek,text")
                tablamezok[19].add("kiszereles,text")
                tablamezok[19].add("sor_szam,int")
                tablamezok[19].add("oszlop_szam,int")
                tablamezok[19].add("knszin,varchar(200)")
                tablamezok[19].add("modo,varchar(10)")
                tablamezok[19].add("syncfel,tinyint")
                // munkanap arfolyam
                tablamezok[20].add("munkanaparfolyamid,bigint")
                // munkanapfeltolt reads arfolyam for fizetoeszkoz_id 3 of the current munkanap.
                tablamezok[20].add("munkanap_id,bigint")
                tablamezok[20].add("fizetoeszkoz_id,bigint")
                tablamezok[20].add("arfolyam,double")
                tablamezok[20].add("syncfel,tinyint")
                // rendeles kifizetesek
                tablamezok[21].add("rendkifid,bigint")
                tablamezok[21].add("rendkifiz_osszeg,double")
                tablamezok[21].add("penznem,bigint")
                tablamezok[21].add("asztal_rendeles_id,bigint")
                tablamezok[21].add("blokkszam,text")
                tablamezok[21].add("gep_id,int")
                tablamezok[21].add("rendeles_kifizetes_datum,datetime")
                tablamezok[21].add("user_id,bigint")
                tablamezok[21].add("rstorno_id,bigint")
                tablamezok[21].add("szamlak_id,bigint")
                tablamezok[21].add("rk_transzam,VARCHAR(100)")
                tablamezok[21].add("syncfel,tinyint")
                // modositok
                tablamezok[22].add("modositoid,bigint")
                // modositokbetolt reads modositoid, modosito_nev, felar, modosito_tipus and
                // modosito_mennyiseg from this table.
                tablamezok[22].add("modosito_nev,text")
                tablamezok[22].add("modosito_pontszam,double")
                tablamezok[22].add("felar,double")
                tablamezok[22].add("modosito_mennyiseg,double")
                tablamezok[22].add("modosito_tipus,tinyint")
                tablamezok[22].add("invalid,tinyint")
                tablamezok[22].add("netpincerazonm,VARCHAR(50)")
                tablamezok[22].add("honlapazonm,VARCHAR(50)")
                tablamezok[22].add("syncfel,tinyint")
                // kocka_meret
                tablamezok[23].add("kockameretid,bigint")
                tablamezok[23].add("sor,int")
                tablamezok[23].add("oszlop,int")
                tablamezok[23].add("meretx,tinyint")
                tablamezok[23].add("merety,tinyint")
                tablamezok[23].add("pult_id,bigint")
                tablamezok[23].add("modo,varchar(10)")
                tablamezok[23].add("syncfel,tinyint")
                // menu
                tablamezok[24].add("menu_id,bigint")
                // menu_id is listed first, so it is this table's primary key, not menuid.
                tablamezok[24].add("menuid,bigint")
                tablamezok[24].add("almenuid,int")
                tablamezok[24].add("almenu_nev,text")
                tablamezok[24].add("almenu_termek,text")
                tablamezok[24].add("syncfel,tinyint")
                // Tulajdonsag vendeg
                tablamezok[25].add("tulajdonsagvendegid,bigint")
                tablamezok[25].add("vendeg_id,int")
                tablamezok[25].add("tulajdonsag_id,bigint")
                tablamezok[25].add("asztalrendeles_id,bigint")
                tablamezok[25].add("valid,tinyint")
                tablamezok[25].add("syncfel,tinyint")
                // storno
                tablamezok[26].add("stornoid,bigint")
                tablamezok[26].add("rendeles_id,bigint")
                tablamezok[26].add("storno_indok,text")
                tablamezok[26].add("storno_user_id,bigint")
                tablamezok[26].add("storno_datum,datetime")
                tablamezok[26].add("syncfel,tinyint")
                // GombNezetek
                tablamezok[27].add("gombnezetekid,bigint")
                tablamezok[27].add("gombnezetnev,text")
                tablamezok[27].add("szin,text")
                tablamezok[27].add("syncfel,tinyint")
                // rendezveny
                tablamezok[28].add("rendezvenyid,bigint")
                tablamezok[28].add("status,tinyint")
                tablamezok[28].add("asztal_rendeles_id,text")
                tablamezok[28].add("asztal_id,text")
                tablamezok[28].add("nev,text")
                tablamezok[28].add("szin,text")
                tablamezok[28].add("kedvezmeny_id,bigint")
                tablamezok[28].add("kedvezmeny_osszeg,double")
                tablamezok[28].add("keretosszeg,double")
                tablamezok[28].add("munkanap_id,bigint")
                tablamezok[28].add("helyszin_id,bigint")
                tablamezok[28].add("user_id,bigint")
                tablamezok[28].add("gep_id,bigint")
                tablamezok[28].add("syncfel,tinyint")
                // vip_ugyfel
                tablamezok[29].add("ugyfelid,bigint")
                // szemelyzet is declared tinyint here; a database that holds it with another
                // declared type is rebuilt by the step after the column pass.
                tablamezok[29].add("vipcsoport_id,bigint")
                tablamezok[29].add("szemely_id,bigint")
                tablamezok[29].add("kartya_id,varchar(100)")
                tablamezok[29].add("tipus,tinyint")
                tablamezok[29].add("szemelyzet,tinyint")
                tablamezok[29].add("kedvezmeny,bigint")
                tablamezok[29].add("jovairas,tinyint")
                tablamezok[29].add("leemeet,bigint")
                tablamezok[29].add("vip_sablon_id,bigint")
                tablamezok[29].add("auto_vip_fizet,tinyint")
                tablamezok[29].add("auto_feltolt,tinyint")
                tablamezok[29].add("auto_feltolt_mikor,int")
                tablamezok[29].add("auto_feltolt_osszeg,bigint")
                tablamezok[29].add("auto_feltolt_keret,tinyint")
                tablamezok[29].add("vipinaktiv,tinyint")
                tablamezok[29].add("fizeteskartya,tinyint")
                tablamezok[29].add("festi_customer_id,varchar(255)")
                tablamezok[29].add("sabee_reservation_code,varchar(255)")
                tablamezok[29].add("syncfel,tinyint")
                // vip_szemely
                tablamezok[30].add("szemelyid,bigint")
                tablamezok[30].add("nev,text")
                tablamezok[30].add("cim,text")
                tablamezok[30].add("email,text")
                tablamezok[30].add("tel,text")
                tablamezok[30].add("szulnap,date")
                tablamezok[30].add("fenykep,mediumtext")
                tablamezok[30].add("kord1,double")
                tablamezok[30].add("kord2,double")
                tablamezok[30].add("syncfel,tinyint")
                // VIP sablon
                tablamezok[31].add("vipsablonid,bigint")
                tablamezok[31].add("sablonnev,text")
                tablamezok[31].add("termek_id,text")
                tablamezok[31].add("fokateg,text")
                tablamezok[31].add("alkateg,text")
                tablamezok[31].add("valid,tinyint")
                tablamezok[31].add("syncfel,tinyint")
                // Vip Kartya
                tablamezok[32].add("vipkartyaid,bigint")
                tablamezok[32].add("kartyaid,varchar(100)")
                tablamezok[32].add("ugyfel_id,bigint")
                tablamezok[32].add("dat1,date")
                tablamezok[32].add("dat2,date")
                tablamezok[32].add("valid,tinyint")
                tablamezok[32].add("pin,text")
                tablamezok[32].add("syncfel,tinyint")
                // Printer sablon
                tablamezok[33].add("printersablonid,bigint")
                tablamezok[33].add("sablonnev,text")
                tablamezok[33].add("termek_id,text")
                tablamezok[33].add("fokateg,text")
                tablamezok[33].add("alkateg,text")
                tablamezok[33].add("valid,tinyint")
                tablamezok[33].add("peldany,tinyint")
                tablamezok[33].add("syncfel,tinyint")
                // Printer
                tablamezok[34].add("printerid,bigint")
                tablamezok[34].add("printernev,text")
                tablamezok[34].add("tipus,tinyint")
                tablamezok[34].add("margo,int")
                tablamezok[34].add("ip,text")
                tablamezok[34].add("vege_sor_szam,int")
                tablamezok[34].add("eleje_sor_szam,int")
                tablamezok[34].add("ip2,text")
                tablamezok[34].add("kellcheck,tinyint")
                tablamezok[34].add("karakterszam,int")
                tablamezok[34].add("invalid,tinyint")
                tablamezok[34].add("syncfel,tinyint")
                // ÁFA
                tablamezok[35].add("afaid,bigint")
                tablamezok[35].add("afa_nev,varchar(100)")
                tablamezok[35].add("afa_ertek,tinyint")
                tablamezok[35].add("eafa_ertek,tinyint")
                tablamezok[35].add("syncfel,tinyint")
                // Időszakos kedvezmény
                tablamezok[36].add("id_kedv_id,bigint")
                // datum_kezdete and datum_vege hold short text such as 1.1 or 12.31.
                // idoszakosfeltolt supplies those bounds when they are empty and loads only rows
                // whose valid is NULL.
                tablamezok[36].add("idoszak_kezdete,int")
                tablamezok[36].add("idoszak_vege,int")
                tablamezok[36].add("nap,varchar(15)")
                tablamezok[36].add("datum_kezdete,varchar(5)")
                tablamezok[36].add("datum_vege,varchar(5)")
                tablamezok[36].add("kategoria_id,bigint")
                tablamezok[36].add("termek_id,bigint")
                tablamezok[36].add("termekkiszereles_id,bigint")
                tablamezok[36].add("fix_ar,double")
                tablamezok[36].add("szazalekos,double")
                tablamezok[36].add("osszeg,double")
                tablamezok[36].add("valid,tinyint")
                tablamezok[36].add("modo,varchar(10)")
                tablamezok[36].add("syncfel,tinyint")
                // Printer sablon társítás
                tablamezok[37].add("tarsitasid,bigint")
                tablamezok[37].add("gep_id,bigint")
                tablamezok[37].add("sablon_id,bigint")
                tablamezok[37].add("printer_id,bigint")
                tablamezok[37].add("valid,tinyint")
                tablamezok[37].add("tpeldany,tinyint")
                tablamezok[37].add("tsorrend,tinyint")
                tablamezok[37].add("trendvendegbontas,tinyint")
                tablamezok[37].add("trendblokkossze,tinyint")
                tablamezok[37].add("syncfel,tinyint")

                // Gep printer
                tablamezok[38].add("gep_id,bigint")
                // gep_id comes first, so it is the primary key and each gep has at most one row.
                tablamezok[38].add("printer_id,bigint")
                tablamezok[38].add("cimkeprinter_id,bigint")
                tablamezok[38].add("syncfel,tinyint")
                // VIP Tranzakcio
                tablamezok[39].add("tranzakcioid,bigint")
                // tranzakcioinsert writes every column here except leiras, fullsynced and syncfel,
                // which stay NULL on new rows.
                tablamezok[39].add("ugyfel_id,bigint")
                tablamezok[39].add("user_id,bigint")
                tablamezok[39].add("gep_id,bigint")
                tablamezok[39].add("helyszin_id,bigint")
                tablamezok[39].add("leiras,text")
                tablamezok[39].add("asztalrendeles_id,bigint")
                tablamezok[39].add("osszeg,double")
                tablamezok[39].add("vt_penznem,bigint")
                tablamezok[39].add("tranzakcio_tipus,tinyint")
                tablamezok[39].add("vt_munkanap_id,bigint")
                tablamezok[39].add("datum,datetime")
                tablamezok[39].add("fullsynced,tinyint")
                tablamezok[39].add("kiegyenlitendo,tinyint")
                tablamezok[39].add("syncfel,tinyint")
                // rendeles_szamlak
                tablamezok[40].add("szamlakid,bigint")
                tablamezok[40].add("sz_asztal_rendeles_id,bigint")
                tablamezok[40].add("nyomtatkep,mediumtext")
                tablamezok[40].add("afabontas,text")
                tablamezok[40].add("asztalbontas,text")
                tablamezok[40].add("vegossz,text")
                tablamezok[40].add("fizetoeszkozok,text")
                tablamezok[40].add("helyszin_id,bigint")
                tablamezok[40].add("gep_id,bigint")
                tablamezok[40].add("user_id,bigint")
                tablamezok[40].add("munkanap_id,bigint")
                tablamezok[40].add("datum,datetime")
                tablamezok[40].add("asztal_id,bigint")
                tablamezok[40].add("sstorno_id,bigint")
                tablamezok[40].add("szamla_vegosszeg,double")
                tablamezok[40].add("szamla_kerekites,double")
                tablamezok[40].add("hp_tranzakcioszam,varchar(100)")
                tablamezok[40].add("fp_tranzakcioszam,varchar(100)")
                tablamezok[40].add("okeoke_tranzakcioszam,varchar(100)")
                tablamezok[40].add("otp_tranzakcioszam,varchar(100)")
                tablamezok[40].add("prior_tranzakcioszam,varchar(100)")
                tablamezok[40].add("roomnumber,varchar(100)")
                tablamezok[40].add("roomguest,varchar(255)")
                tablamezok[40].add("nktakrsz,varchar(255)")
                tablamezok[40].add("ntakproba,tinyint")
                tablamezok[40].add("jegyszamla,tinyint")
                tablamezok[40].add("ntakhiba,varchar(255)")
                tablamezok[40].add("syncfel,tinyint")
                // Kiszereles
                tablamezok[41].add("kiszerelesid,bigint")
                tablamezok[41].add("kiszerelesnev,varchar(100)")
                tablamezok[41].add("kiszerelesalapid,bigint")
                tablamezok[41].add("kiszerelesvaltoszam,double")
                tablamezok[41].add("syncfel,tinyint")
                // VIP Csoport
                tablamezok[42].add("vipcsoportid,bigint")
                tablamezok[42].add("csoportnev,varchar(255)")
                tablamezok[42].add("kedvezmeny_id,bigint")
                tablamezok[42].add("leemeet,int")
                tablamezok[42].add("vip_sablon_id,bigint")
                tablamezok[42].add("jovairas,tinyint")
                tablamezok[42].add("auto_vip_fizet,tinyint")
                tablamezok[42].add("auto_feltolt,tinyint")
                tablamezok[42].add("auto_feltolt_mikor,int")
                tablamezok[42].add("auto_feltolt_osszeg,bigint")
                tablamezok[42].add("auto_feltolt_keret,tinyint")
                tablamezok[42].add("syncfel,tinyint")
                // Kupon
                tablamezok[43].add("kuponid,bigint")
                tablamezok[43].add("kupon_nev,varchar(255)")
                tablamezok[43].add("afa_id,bigint")
                tablamezok[43].add("kuponkezd,datetime")
                tablamezok[43].add("kuponveg,datetime")
                tablamezok[43].add("kupon_id,varchar(50)")
                tablamezok[43].add("termekkiszereles_idek,text")
                tablamezok[43].add("kupon_kedvez,float")
                tablamezok[43].add("syncfel,tinyint")
                // kedvezmeny_kategoria
                tablamezok[44].add("kedvezmenykategoriaid,bigint")
                tablamezok[44].add("kedvezmeny_id,bigint")
                tablamezok[44].add("kategoria_id,bigint")
                tablamezok[44].add("kedvezmeny_szazalek,double")
                tablamezok[44].add("syncfel,tinyint")
                // Jogszintek
                tablamezok[45].add("jogszintekid,bigint")
                tablamezok[45].add("nev,varchar(255)")
                tablamezok[45].add("jogok,varchar(255)")
                tablamezok[45].add("rank,tinyint")
                tablamezok[45].add("maxfiz,double")
                tablamezok[45].add("maxosszegkedv,double")
                tablamezok[45].add("syncfel,tinyint")
                // asztal_rendeles_nevek
                tablamezok[46].add("asztrendnevid,bigint")
                tablamezok[46].add("asztal_rendeles_id,bigint")
                tablamezok[46].add("szek_id,tinyint")
                tablamezok[46].add("nev,varchar(100)")
                tablamezok[46].add("syncfel,tinyint")
                // rendelesblokk
                tablamezok[47].add("rendelesblokkid,bigint")
                tablamezok[47].add("parama,text")
                tablamezok[47].add("fejlec,text")
                tablamezok[47].add("visszajelzes,text")
                tablamezok[47].add("ido,datetime")
                tablamezok[47].add("tipus,varchar(50)")
                tablamezok[47].add("gep_id,bigint")
                tablamezok[47].add("asztalrendeles_id,bigint")
                tablamezok[47].add("printer_id,bigint")
                tablamezok[47].add("user_id,bigint")
                tablamezok[47].add("kell_rendeles_sorszam,tinyint")
                tablamezok[47].add("syncfel,tinyint")
                // asztal_rendeles_szamlak
                tablamezok[48].add("asztrend_szamlak,bigint")
                tablamezok[48].add("x_asztal_rendeles_id,bigint")
                tablamezok[48].add("x_rendeles_szamlak_id,bigint")
                tablamezok[48].add("syncfel,tinyint")
                // vipkonto
                tablamezok[49].add("kontoid,bigint")
                tablamezok[49].add("ugyfel_id,bigint")
                tablamezok[49].add("egyenleg,double")
                tablamezok[49].add("vk_points,double")
                tablamezok[49].add("vk_money,double")
                tablamezok[49].add("syncfel,tinyint")
                // asztal_rendeles_kupon
                tablamezok[50].add("asztalrendeleskuponid,bigint")
                tablamezok[50].add("asztal_rendeles_id,bigint")
                tablamezok[50].add("kupon_id,bigint")
                tablamezok[50].add("rendeles_id,bigint")
                tablamezok[50].add("felhasznalva,tinyint")
                tablamezok[50].add("offline,tinyint")
                tablamezok[50].add("syncfel,tinyint")
                // szavak
                tablamezok[51].add("szavakid,bigint")
                tablamezok[51].add("tablanev,varchar(50)")
                tablamezok[51].add("tablaid,bigint")
                tablamezok[51].add("nyelvid,int")
                tablamezok[51].add("forditas,text")
                tablamezok[51].add("syncfel,tinyint")
                // tulajdonsagcsoport
                tablamezok[52].add("tulajdonsagcsoportid,bigint")
                tablamezok[52].add("tcsnev,varchar(255)")
                tablamezok[52].add("tcstipus,tinyint")
                tablamezok[52].add("tcsvalid,tinyint")
                tablamezok[52].add("syncfel,tinyint")
                // tulajdonsag
                tablamezok[53].add("tulajdonsagid,bigint")
                tablamezok[53].add("tulajdonsagcsoport_id,bigint")
                tablamezok[53].add("tnev,varchar(255)")
                tablamezok[53].add("tvalid,tinyint")
                tablamezok[53].add("alaptul,tinyint")
                tablamezok[53].add("syncfel,tinyint")
                // modcsoport
                tablamezok[54].add("modcsoportid,bigint")
                tablamezok[54].add("modcsoportnev,varchar(255)")
                tablamezok[54].add("mindarab,int")
                tablamezok[54].add("maxdarab,int")
                tablamezok[54].add("modcsoportinaktiv,tinyint")
                tablamezok[54].add("syncfel,tinyint")
                // modcsoport_mod
                tablamezok[55].add("modcsoportmodid,bigint")
                tablamezok[55].add("modcsoport_id,bigint")
                tablamezok[55].add("modositok_id,bigint")
                tablamezok[55].add("modcsoportmodinaktiv,int")
                tablamezok[55].add("syncfel,tinyint")
                // fruit log
                tablamezok[56].add("fruitlogid,bigint")
                // fruigloginsert writes every column here except syncfel. A column named date on
                // an older fruitlog table is not listed, so the column pass drops it and that drop
                // triggers the syncfel reset further down.
                tablamezok[56].add("user_id,bigint")
                tablamezok[56].add("helyszin_id,bigint")
                tablamezok[56].add("gep_id,bigint")
                tablamezok[56].add("munkanap_id,bigint")
                tablamezok[56].add("asztal_rendeles_id,bigint")
                tablamezok[56].add("asztal_id,bigint")
                tablamezok[56].add("hivatkozas_id,bigint")
                tablamezok[56].add("datum,datetime")
                tablamezok[56].add("tipus,varchar(50)")
                tablamezok[56].add("field1,varchar(255)")
                tablamezok[56].add("field2,varchar(255)")
                tablamezok[56].add("field3,varchar(255)")
                tablamezok[56].add("syncfel,tinyint")
                // DeliverySystem
                // Varos
                tablamezok[57].add("varosid,bigint")
                tablamezok[57].add("varosleiras,varchar(150)")
                tablamezok[57].add("varosnev,varchar(150)")
                tablamezok[57].add("rendeles_darab,bigint")
                tablamezok[57].add("syncfel,tinyint")
                // Utca
                tablamezok[58].add("utcaid,bigint")
                tablamezok[58].add("varosid,bigint")
                tablamezok[58].add("utcanev,varchar(255)")
                tablamezok[58].add("utcaleiras,varchar(255)")
                tablamezok[58].add("syncfel,tinyint")
                // UtcaIranyitoszam
                tablamezok[59].add("utcairanyid,bigint")
                tablamezok[59].add("utca_id,bigint")
                tablamezok[59].add("kezd,int")
                tablamezok[59].add("veg,int")
                tablamezok[59].add("tipus,int")
                tablamezok[59].add("iranyitoszam,varchar(50)")
                tablamezok[59].add("syncfel,tinyint")
                // Ugyfel
                tablamezok[60].add("ugyfelid,bigint")
                tablamezok[60].add("nev,varchar(255)")
                tablamezok[60].add("leiras,varchar(255)")
                tablamezok[60].add("telefonszam,varchar(100)")
                tablamezok[60].add("telefonszam2,varchar(10)")
                tablamezok[60].add("szuldat,datetime")
                tablamezok[60].add("invalid,tinyint")
                tablamezok[60].add("megjegyzesszamla,text")
                tablamezok[60].add("megjegyzesblokk,text")
                tablamezok[60].add("szamlacim,text")
                tablamezok[60].add("syncfel,tinyint")
                // Cim
                tablamezok[61].add("cimekid,bigint")
                tablamezok[61].add("ugyfel_id,bigint")
                tablamezok[61].add("varos,varchar(150)")
                tablamezok[61].add("varosleiras,varchar(150)")
                tablamezok[61].add("iranyitoszam,varchar(10)")
                tablamezok[61].add("utca,varchar(255)")
                tablamezok[61].add("utcaleiras,varchar(255)")
                tablamezok[61].add("hazszam,varchar(255)")
                tablamezok[61].add("emelet,varchar(255)")
                tablamezok[61].add("ajto,varchar(255)")
                tablamezok[61].add("kapucsengo,varchar(100)")
                tablamezok[61].add("kord1,double")
                tablamezok[61].add("kord2,double")
                tablamezok[61].add("cinvalid,tinyint")
                tablamezok[61].add("syncfel,tinyint")
                // Futar
                tablamezok[62].add("futarid,bigint")
                tablamezok[62].add("futarnev,varchar(200)")
                tablamezok[62].add("varos,varchar(150)")
                tablamezok[62].add("cim,varchar(255)")
                tablamezok[62].add("telefon,varchar(50)")
                tablamezok[62].add("invalid,tinyint")
                tablamezok[62].add("syncfel,tinyint")
                // Futardij
                tablamezok[63].add("futardijid,bigint")
                tablamezok[63].add("iranyitoszam,varchar(10)")
                tablamezok[63].add("futardij,double")
                tablamezok[63].add("syncfel,tinyint")
                // termekkepek
                tablamezok[64].add("termekkepekid,bigint")
                tablamezok[64].add("termek_id,bigint")
                tablamezok[64].add("termekkep,TEXT")
                tablamezok[64].add("vevokep,MEDIUMTEXT")
                tablamezok[64].add("kiosk1,MEDIUMTEXT")
                tablamezok[64].add("kiosk2,MEDIUMTEXT")
                tablamezok[64].add("kiosk1hash,varchar(255)")
                tablamezok[64].add("kiosk2hash,varchar(255)")
                tablamezok[64].add("syncfel,tinyint")
                // hazhoz_netpincer
                tablamezok[65].add("hazhoznetpincerid,bigint")
                // transactionid gets a UNIQUE index further down, so two rows with the same value
                // cannot both be stored.
                tablamezok[65].add("transactionid,varchar(255)")
                tablamezok[65].add("details,TEXT")
                tablamezok[65].add("asztal_rendeles_id,bigint")
                tablamezok[65].add("date,datetime")
                tablamezok[65].add("netp_status,tinyint")
                tablamezok[65].add("token,varchar(255)")
                tablamezok[65].add("syncfel,tinyint")
                // hazhoz_netpincer_penzparos
                tablamezok[66].add("nppenzparosid,bigint")
                tablamezok[66].add("fizetoeszkoz_id,bigint")
                tablamezok[66].add("netpincerpenz,varchar(255)")
                tablamezok[66].add("syncfel,tinyint")
                // Futartranzakció
                tablamezok[67].add("futartranzakcioid,bigint")
                tablamezok[67].add("futar_id,bigint")
                tablamezok[67].add("osszeg,double")
                tablamezok[67].add("tipus,tinyint")
                tablamezok[67].add("asztalrendeles_id,bigint")
                tablamezok[67].add("ft_munkanap_id,bigint")
                tablamezok[67].add("tranzakcioido,datetime")
                tablamezok[67].add("syncfel,tinyint")
                // rendeles_szamlak_afa
                tablamezok[68].add("szamlakafaid,bigint")
                tablamezok[68].add("szamla_afaszamlakid,bigint")
                tablamezok[68].add("szamla_afaasztalrendelesid,bigint")
                tablamezok[68].add("szamla_afaid,bigint")
                tablamezok[68].add("szamla_afa_tipus,tinyint")
                tablamezok[68].add("szamla_afa_osszeg,double")
                tablamezok[68].add("szamla_afa_ertek,tinyint")
                tablamezok[68].add("syncfel,tinyint")
                // hazhoz_wolt
                tablamezok[69].add("hazhozwoltid,bigint")
                tablamezok[69].add("transactionid,varchar(255)")
                tablamezok[69].add("details,TEXT")
                tablamezok[69].add("wolt_order,varchar(255)")
                tablamezok[69].add("asztal_rendeles_id,bigint")
                tablamezok[69].add("date,datetime")
                tablamezok[69].add("wolt_status,tinyint")
                tablamezok[69].add("wolt_penznem,bigint")
                tablamezok[69].add("wolt_tran_status,varchar(100)")
                tablamezok[69].add("wolt_delivery_status,varchar(100)")
                tablamezok[69].add("sd,tinyint")
                tablamezok[69].add("syncfel,tinyint")
                // rendeles_modositok
                tablamezok[70].add("rendelesmodositokid,bigint")
                tablamezok[70].add("rendeles_id,bigint")
                tablamezok[70].add("asztal_rendeles_id,bigint")
                tablamezok[70].add("modosito_id,bigint")
                tablamezok[70].add("modcsoportmod_id,bigint")
                tablamezok[70].add("mod_ar,double")
                tablamezok[70].add("mod_darab,double")
                tablamezok[70].add("invalid,tinyint")
                tablamezok[70].add("syncfel,tinyint")
                // hazhoz_honlap
                tablamezok[71].add("hazhozhonlapid,bigint")
                tablamezok[71].add("transactionid,varchar(255)")
                tablamezok[71].add("details,TEXT")
                tablamezok[71].add("asztal_rendeles_id,bigint")
                tablamezok[71].add("date,datetime")
                tablamezok[71].add("honlap_status,tinyint")
                tablamezok[71].add("syncfel,tinyint")
                // hazhoz_honlap_penzparos
                tablamezok[72].add("honlappenzparosid,bigint")
                tablamezok[72].add("fizetoeszkoz_id,bigint")
                tablamezok[72].add("honlappenz,varchar(255)")
                tablamezok[72].add("syncfel,tinyint")
                // kaszino_megjegyzes
                tablamezok[73].add("kaszinomegjegyzesid,bigint")
                // kuuid gets a UNIQUE index further down.
                tablamezok[73].add("kuuid,varchar(70)")
                tablamezok[73].add("kmegjegyzes,text")
                tablamezok[73].add("syncfel,tinyint")

                // list of the tables in sqlitedb
                sqll = "SELECT name FROM sqlite_master WHERE type = 'table'"
                // Names of all existing tables, collected once, so only the missing tables are
                // created.
                val akttablak = ArrayList<String>()
                adatbazis.ExecuteReader(DB, sqll).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        akttablak.add(sqlr2.getString(0))
                    }
                }

                // az adatbázisba a hiányzó táblák pótlása
                for (i in tablak.indices) {
                    // New tables get their full column list at once, so the column pass below
                    // finds nothing to add for them.
                    if (!akttablak.contains(tablak[i])) {
                        // Example: the errorlog list builds "CREATE table errorlog (errorlog
                        // bigint PRIMARY KEY ,szoveg text NULL ,ido datetime NULL ,gepid int NULL
                        // ,syncfel tinyint NULL )".
                        sqll = "CREATE table " + tablak[i] + " ("
                        for (l in tablamezok[i].indices) {
                            sqll += tablamezok[i][l].split(",")
                                .toTypedArray()[0] + " " + tablamezok[i][l].split(",")
                                .toTypedArray()[1] + (if (l == 0) " PRIMARY KEY " else " NULL ")
                            sqll += if (l < tablamezok[i].size - 1) "," else ""
                        }
                        sqll = "$sqll)"
                        DB.execSQL(sqll)
                    }
                }

                // az egyes táblák mezők összevetése
                for (i in tablak.indices) {
                    // A copy of the wanted list. Each existing column found in it is removed,
                    // which leaves the columns to add, while existing columns that are not listed
                    // go to torlendomezok. Renaming an entry therefore drops the old column with
                    // its data and adds an empty new one.
                    val mezocheck =
                        ArrayList(
                            tablamezok[i]
                        )
                    val torlendomezok = ArrayList<String>()
                    sqll = "PRAGMA table_info(" + tablak[i] + ")"
                    adatbazis.ExecuteReader(DB, sqll)
                        .use { sqlr2 ->
                            while (sqlr2.moveToNext()) {
                                val nev = sqlr2.getString(sqlr2.getColumnIndexOrThrow("name"))
                                var megvan = 0
                                var x = mezocheck.size - 1
                                // Walks from the end so removeAt does not shift entries that are
                                // still to be checked; every entry with that name is removed.
                                while (x >= 0) {
                                    if (mezocheck[x].split(",").toTypedArray()[0] == nev) {
                                        mezocheck.removeAt(x)
                                        megvan = 1
                                    }
                                    x--
                                }
                                if (megvan == 0) torlendomezok.add(nev)
                            }
                        }
                    for (m in mezocheck) {
                        sqll =
                            "ALTER TABLE " + tablak[i] + " ADD COLUMN " + m.split(",")
                                .toTypedArray()[0] + " " + m.split(",")
                                .toTypedArray()[1] + " NULL"
                        // Example: a listed kiosk_uuid missing from an older asztal_rendeles
                        // becomes "ALTER TABLE asztal_rendeles ADD COLUMN kiosk_uuid varchar(50)
                        // NULL". A failure here reaches the outer catch and ends sqlitecheck.
                        DB.execSQL(sqll)
                    }
                    for (t in torlendomezok) {
                        sqll =
                            "ALTER TABLE " + tablak[i] + " DROP COLUMN " + t
                        try {
                            // DROP COLUMN needs a newer SQLite. Where it fails, the column stays,
                            // the failure is logged and the loop goes on.
                            DB.execSQL(sqll)
                        } catch (ex1: Exception) {
                            // régi sqlite miatt, nem lehet törölni azt sem
                            globals.hiba(
                                "sqlitecheck: nem törölhető mező (régi SQLite) "
                                        + tablak[i] + "." + t + " " + ex1.message
                            )
                            // continue skips the fruitlog check below for a column that could not
                            // be dropped.
                            continue
                        }
                        // Runs only in the run that actually drops fruitlog.date; after that the
                        // column is gone and this branch cannot fire again. It sets syncfel to
                        // NULL on every row of the five tables.
                        if (t == "date" && tablak[i] == "fruitlog") {
                            DB.execSQL("update rendeles set syncfel = null;")
                            DB.execSQL("update rendeles_szamlak set syncfel = null;")
                            DB.execSQL("update asztal_rendeles_szamlak set syncfel = null;")
                            DB.execSQL("update asztal_rendeles set syncfel = null;")
                            DB.execSQL("update borravalo set syncfel = null;")
                        }
                    }
                }
                // Javitas: szemelyzet tinyint
                try {
                    // SQLite cannot change a column's type in place, so vip_ugyfel is copied into
                    // a new table with szemelyzet declared tinyint; the old table is dropped and
                    // the copy renamed.
                    val oszlopok = ArrayList<Triple<String, String, Boolean>>()
                    adatbazis.ExecuteReader(DB, "PRAGMA table_info(vip_ugyfel)").use { c ->
                        while (c.moveToNext()) {
                            val nev = c.getString(c.getColumnIndexOrThrow("name"))
                            val tipus = c.getString(c.getColumnIndexOrThrow("type"))
                            // pk > 0 marks primary-key columns, which keep PRIMARY KEY in the
                            // rebuilt table.
                            val pk = c.getInt(c.getColumnIndexOrThrow("pk")) > 0
                            oszlopok.add(Triple(nev, tipus ?: "", pk))
                        }
                    }
                    val szemTipus = oszlopok.firstOrNull { it.first == "szemelyzet" }?.second
                    // Nothing to do when the column is absent or already declared tinyint, so the
                    // rebuild runs at most once per database.
                    if (szemTipus == null || szemTipus.lowercase().startsWith("tinyint")) {
                        // nincs szemelyzet vagy már tinyint
                    } else {
                        // Names are double-quoted so any column name is valid SQL; NULL szemelyzet
                        // values become 0 in the copy.
                        val nevek = oszlopok.joinToString(", ") { "\"${it.first}\"" }
                        val selectOszlopok =
                            oszlopok.joinToString(", ") { if (it.first == "szemelyzet") "IFNULL(\"szemelyzet\",0)" else "\"${it.first}\"" }
                        // All four statements share one transaction; if any of them fails,
                        // endTransaction rolls back and the original table stays as it was.
                        DB.beginTransaction()
                        try {
                            // The new schema repeats each column's declared type and primary-key
                            // flag and changes only szemelyzet. DROP TABLE also removes the
                            // indexes on vip_ugyfel; the index pass below runs afterwards and
                            // recreates the ones listed there.
                            val ujSema = oszlopok.joinToString(",") { (nev, tipus, pk) ->
                                "\"$nev\" ${if (nev == "szemelyzet" && !tipus.lowercase().startsWith("tinyint")) "tinyint" else tipus}" +
                                        (if (pk) " PRIMARY KEY" else "")
                            }
                            DB.execSQL("CREATE TABLE vip_ugyfel_uj ($ujSema)")
                            DB.execSQL("INSERT INTO vip_ugyfel_uj ($nevek) SELECT $selectOszlopok FROM vip_ugyfel")
                            DB.execSQL("DROP TABLE vip_ugyfel")
                            DB.execSQL("ALTER TABLE vip_ugyfel_uj RENAME TO vip_ugyfel")
                            DB.setTransactionSuccessful()
                        } finally {
                            DB.endTransaction()
                        }
                    }
                } catch (exJav: Exception) {
                    // A failure is logged and the remaining steps still run.
                    globals.hiba("sqlitecheck szemelyzet tinyint: " + exJav.message + globals.stacktrace(exJav))
                }
                // hiányzó indexek létrehozása (utólag, hogy a mező is biztos legyen)
                val indexek = Array(
                    91
                ) { arrayOfNulls<String>(4) } // 0-idx, 1-table, 2-fields, 3-opt
                // Each row names an index, its table, a comma-separated column list and an
                // optional UNIQUE. Index names must be unique across the whole database, which is
                // why most of them start with the table name.
                indexek[0][0] = "asztal_rendeles_fAsztalAsztal_Rendeles"
                indexek[0][1] = "asztal_rendeles"
                indexek[0][2] = "asztal_id"
                indexek[1][0] = "asztal_rendeles_idx_rendeles_szam"
                indexek[1][1] = "asztal_rendeles"
                indexek[1][2] = "rendeles_szam"
                indexek[2][0] = "asztal_rendeles_imunkanap_id"
                indexek[2][1] = "asztal_rendeles"
                indexek[2][2] = "munkanap_id"
                indexek[3][0] = "asztal_rendeles_korok_aszt_rend_kor_idx"
                indexek[3][1] = "asztal_rendeles_korok"
                indexek[3][2] = "asztal_rendeles_id"
                indexek[4][0] = "asztal_rendeles_kupon_asztal_rendeles_id"
                indexek[4][1] = "asztal_rendeles_kupon"
                indexek[4][2] = "asztal_rendeles_id"
                indexek[5][0] = "asztal_rendeles_kupon_kupon_id"
                indexek[5][1] = "asztal_rendeles_kupon"
                indexek[5][2] = "kupon_id"
                indexek[6][0] = "asztal_rendeles_nevek_asztal_rendeles_id"
                indexek[6][1] = "asztal_rendeles_nevek"
                indexek[6][2] = "asztal_rendeles_id"
                indexek[7][0] = "asztal_rendeles_nevek_szek_id"
                indexek[7][1] = "asztal_rendeles_nevek"
                indexek[7][2] = "szek_id"
                indexek[8][0] = "asztal_rendeles_szamlak_idx_asztrendszam_asztrend"
                indexek[8][1] = "asztal_rendeles_szamlak"
                indexek[8][2] = "x_asztal_rendeles_id"
                indexek[9][0] = "asztal_rendeles_szamlak_idx_asztrendszam_rendszam"
                indexek[9][1] = "asztal_rendeles_szamlak"
                indexek[9][2] = "x_rendeles_szamlak_id"
                indexek[10][0] = "borravalo_idx_asztal_rendeles_id"
                indexek[10][1] = "borravalo"
                indexek[10][2] = "asztal_rendeles_id"
                indexek[11][0] = "borravalo_idx_bor_szamla"
                indexek[11][1] = "borravalo"
                indexek[11][2] = "szamlak_id"
                indexek[12][0] = "kategoria_kat_sorrend"
                indexek[12][1] = "kategoria"
                indexek[12][2] = "kat_sorrend"
                indexek[13][0] = "kedvezmeny_kategoria_kedvkateg_idx"
                indexek[13][1] = "kedvezmeny_kategoria"
                // Composite indexes list several columns separated by commas; the text goes inside
                // the parentheses unchanged.
                indexek[13][2] = "kedvezmeny_id,kategoria_id"
                indexek[14][0] = "kategoria_kat_szulo"
                indexek[14][1] = "kategoria"
                indexek[14][2] = "kategoriaszulo"
                indexek[15][0] = "kiszereles_kiszerelesnev"
                indexek[15][1] = "kiszereles"
                indexek[15][2] = "kiszerelesnev"
                indexek[16][0] = "kocka_meret_kocka_meret"
                indexek[16][1] = "kocka_meret"
                indexek[16][2] = "sor,oszlop,pult_id"
                indexek[17][0] = "kocka_nezet_kocka_nezet"
                indexek[17][1] = "kocka_nezet"
                indexek[17][2] = "sor_szam,oszlop_szam,pult_id"
                indexek[18][0] = "menu_menuid"
                indexek[18][1] = "menu"
                indexek[18][2] = "menuid,almenuid"
                indexek[19][0] = "munkanap_inyit_ido"
                indexek[19][1] = "munkanap"
                indexek[19][2] = "nyitas_ido"
                indexek[20][0] = "munkanap_arfolyam_idx_munkanap_arfolyam"
                indexek[20][1] = "munkanap_arfolyam"
                indexek[20][2] = "fizetoeszkoz_id,munkanap_id"
                indexek[21][0] = "rendeles_fAsztal_RendelesRendeles"
                indexek[21][1] = "rendeles"
                indexek[21][2] = "asztal_rendeles_id"
                indexek[22][0] = "rendeles_fRendelesTermek"
                indexek[22][1] = "rendeles"
                indexek[22][2] = "termek_id"
                indexek[23][0] = "rendeles_menu_id"
                indexek[23][1] = "rendeles"
                indexek[23][2] = "menu_id"
                indexek[24][0] = "rendeles_user_id"
                indexek[24][1] = "rendeles"
                indexek[24][2] = "user_id"
                indexek[25][0] = "rendeles_blokk_asztalrendeles_id"
                indexek[25][1] = "rendeles_blokk"
                indexek[25][2] = "asztalrendeles_id"
                indexek[26][0] = "rendeles_kifizetes_rk_asztrend_idx"
                indexek[26][1] = "rendeles_kifizetes"
                indexek[26][2] = "asztal_rendeles_id"
                indexek[27][0] = "rendeles_kifizetes_rk_penznem"
                indexek[27][1] = "rendeles_kifizetes"
                indexek[27][2] = "penznem"
                indexek[28][0] = "rendeles_kifizetes_idx_rendkifid"
                indexek[28][1] = "rendeles_kifizetes"
                indexek[28][2] = "szamlak_id"
                indexek[29][0] = "rendeles_szamlak_idx_storno_id"
                indexek[29][1] = "rendeles_szamlak"
                indexek[29][2] = "sstorno_id"
                indexek[30][0] = "rendeles_szamlak_munkanap_id"
                indexek[30][1] = "rendeles_szamlak"
                indexek[30][2] = "munkanap_id"
                indexek[31][0] = "rendeles_szamlak_sz_asztal_rendeles_id"
                indexek[31][1] = "rendeles_szamlak"
                indexek[31][2] = "sz_asztal_rendeles_id"
                indexek[32][0] = "storno_rendeles_id"
                indexek[32][1] = "storno"
                indexek[32][2] = "rendeles_id"
                indexek[33][0] = "szavak_szavak"
                indexek[33][1] = "szavak"
                indexek[33][2] = "tablanev,tablaid,nyelvid"
                indexek[34][0] = "termek_iafaid"
                indexek[34][1] = "termek"
                indexek[34][2] = "afa_id"
                indexek[35][0] = "termek_leiras"
                indexek[35][1] = "termek"
                indexek[35][2] = "leiras"
                indexek[36][0] = "termek_szulo"
                indexek[36][1] = "termek"
                indexek[36][2] = "szulo"
                indexek[37][0] = "termek_kiszereles_termek_id"
                indexek[37][1] = "termek_kiszereles"
                indexek[37][2] = "termek_id"
                indexek[38][0] = "termek_kiszereles_vonalkod"
                indexek[38][1] = "termek_kiszereles"
                indexek[38][2] = "vonalkod"
                indexek[39][0] = "tulajdonsag_tulajdonsagcsoport_id"
                indexek[39][1] = "tulajdonsag"
                indexek[39][2] = "tulajdonsagcsoport_id"
                indexek[40][0] = "tulajdonsag_vendeg_asztalrendeles_id"
                indexek[40][1] = "tulajdonsag_vendeg"
                indexek[40][2] = "asztalrendeles_id"
                indexek[41][0] = "tulajdonsag_vendeg_tulajdonsag_id"
                indexek[41][1] = "tulajdonsag_vendeg"
                indexek[41][2] = "tulajdonsag_id"
                indexek[42][0] = "user_idx_kartyaszam"
                indexek[42][1] = "user"
                indexek[42][2] = "kartyaszam"
                indexek[43][0] = "vip_konto_idx_ugyfel_id"
                indexek[43][1] = "vip_konto"
                indexek[43][2] = "ugyfel_id"
                indexek[44][0] = "vip_tranzakcio_asztalrendeles_id"
                indexek[44][1] = "vip_tranzakcio"
                indexek[44][2] = "asztalrendeles_id"
                indexek[44][0] = "vip_tranzakcio_asztalrendeles_id"
                indexek[44][1] = "vip_tranzakcio"
                indexek[44][2] = "asztalrendeles_id"
                indexek[45][0] = "vip_ugyfel_vipcsoport_id"
                indexek[45][1] = "vip_ugyfel"
                indexek[45][2] = "vipcsoport_id"
                indexek[46][0] = "vip_ugyfel_kartya_id"
                indexek[46][1] = "vip_ugyfel"
                indexek[46][2] = "kartya_id"
                indexek[47][0] = "idoszakos_kedvezmeny_idx1"
                indexek[47][1] = "idoszakos_kedvezmeny"
                indexek[47][2] = "termekkiszereles_id"
                indexek[48][0] = "idoszakos_kedvezmeny_idx2"
                indexek[48][1] = "idoszakos_kedvezmeny"
                indexek[48][2] = "termek_id"
                indexek[49][0] = "idoszakos_kedvezmeny_idx3"
                indexek[49][1] = "idoszakos_kedvezmeny"
                indexek[49][2] = "kategoria_id"
                indexek[50][0] = "modcsoport_modositok_idx1"
                indexek[50][1] = "modcsoport_modositok"
                indexek[50][2] = "modcsoport_id"
                indexek[51][0] = "modcsoport_modositok_idx2"
                indexek[51][1] = "modcsoport_modositok"
                indexek[51][2] = "modositok_id"
                indexek[52][0] = "modcsoport_modositok_idx3"
                indexek[52][1] = "modcsoport_modositok"
                indexek[52][2] = "modcsoport_id,modositok_id"
                indexek[53][0] = "fruitlog_idx1"
                indexek[53][1] = "fruitlog"
                indexek[53][2] = "asztal_id,tipus"
                indexek[54][0] = "fruitlog_idx2"
                indexek[54][1] = "fruitlog"
                indexek[54][2] = "asztal_rendeles_id,tipus"
                indexek[55][0] = "hazhoz_varos_idx1"
                indexek[55][1] = "hazhoz_varos"
                indexek[55][2] = "varosleiras"
                indexek[56][0] = "hazhoz_varos_idx2"
                indexek[56][1] = "hazhoz_varos"
                indexek[56][2] = "varosnev"
                indexek[57][0] = "hazhoz_utca_idx1"
                indexek[57][1] = "hazhoz_utca"
                indexek[57][2] = "varosid"
                indexek[58][0] = "hazhoz_utca_idx2"
                indexek[58][1] = "hazhoz_utca"
                indexek[58][2] = "utcanev"
                indexek[59][0] = "hazhoz_utca_idx3"
                indexek[59][1] = "hazhoz_utca"
                indexek[59][2] = "utcaleiras"
                indexek[60][0] = "hazhoz_utca_iranyitoszam_idx1"
                indexek[60][1] = "hazhoz_utca_iranyitoszam"
                indexek[60][2] = "utca_id"
                indexek[61][0] = "hazhoz_ugyfel_idx1"
                indexek[61][1] = "hazhoz_ugyfel"
                indexek[61][2] = "leiras"
                indexek[62][0] = "hazhoz_ugyfel_idx2"
                indexek[62][1] = "hazhoz_ugyfel"
                indexek[62][2] = "telefonszam"
                indexek[63][0] = "hazhoz_ugyfel_idx3"
                indexek[63][1] = "hazhoz_ugyfel"
                indexek[63][2] = "nev"
                indexek[64][0] = "hazhoz_cimek_idx1"
                indexek[64][1] = "hazhoz_cimek"
                indexek[64][2] = "ugyfel_id"
                indexek[65][0] = "hazhoz_cimek_idx2"
                indexek[65][1] = "hazhoz_cimek"
                indexek[65][2] = "varosleiras"
                indexek[66][0] = "hazhoz_cimek_idx3"
                indexek[66][1] = "hazhoz_cimek"
                indexek[66][2] = "utcaleiras"
                indexek[67][0] = "hazhoz_futardij_idx1"
                indexek[67][1] = "hazhoz_futardij"
                indexek[67][2] = "iranyitoszam"
                indexek[68][0] = "hazhoz_netp_transactionid"
                indexek[68][1] = "hazhoz_netpincer"
                indexek[68][2] = "transactionid"
                // Building a UNIQUE index fails if existing rows already share a value. That
                // exception reaches the outer catch, and the settings seeding and the szinkron
                // step are skipped for that run.
                indexek[68][3] = "UNIQUE"
                indexek[69][0] = "netpincerpenz"
                indexek[69][1] = "hazhoz_netpincer_penzparos"
                indexek[69][2] = "netpincerpenz"
                indexek[69][3] = "UNIQUE"
                // Names without a table prefix must still not clash with any other index or table
                // name in the database.
                indexek[70][0] = "fizetoeszkoz_id"
                indexek[70][1] = "hazhoz_netpincer_penzparos"
                indexek[70][2] = "fizetoeszkoz_id"
                indexek[71][0] = "ft_munkanap_id"
                indexek[71][1] = "hazhoz_futartranzakcio"
                indexek[71][2] = "ft_munkanap_id"

                indexek[72][0] = "szlaafaszid"
                indexek[72][1] = "rendeles_szamlak_afa"
                indexek[72][2] = "szamla_afaszamlakid"

                indexek[73][0] = "szlaafaafaid"
                indexek[73][1] = "rendeles_szamlak_afa"
                indexek[73][2] = "szamla_afaid"

                indexek[74][0] = "szlaafaasztalrendelesid"
                indexek[74][1] = "rendeles_szamlak_afa"
                indexek[74][2] = "szamla_afaasztalrendelesid"

                indexek[75][0] = "hazhoz_wolt_transactionid"
                indexek[75][1] = "hazhoz_wolt"
                indexek[75][2] = "transactionid"
                indexek[75][3] = "UNIQUE"
                indexek[76][0] = "hazhoz_wolt_asztal_rendeles_id"
                indexek[76][1] = "hazhoz_wolt"
                indexek[76][2] = "asztal_rendeles_id"

                indexek[77][0] = "rendeles_modositok_rendeles_id"
                indexek[77][1] = "rendeles_modositok"
                indexek[77][2] = "rendeles_id"
                indexek[78][0] = "rendeles_modositok_modosito_id"
                indexek[78][1] = "rendeles_modositok"
                indexek[78][2] = "modosito_id"

                indexek[79][0] = "rendeles_modositok_modcsoportmod_id"
                indexek[79][1] = "rendeles_modositok"
                indexek[79][2] = "modcsoportmod_id"

                indexek[80][0] = "rendeles_modositok_asztal_rendeles_id"
                indexek[80][1] = "rendeles_modositok"
                indexek[80][2] = "asztal_rendeles_id"

                indexek[81][0] = "vip_kartya_ugyfel_id"
                indexek[81][1] = "vip_kartya"
                indexek[81][2] = "ugyfel_id"

                // hazhoz honlap
                indexek[82][0] = "hh_transactionid"
                indexek[82][1] = "hazhoz_honlap"
                indexek[82][2] = "transactionid"
                indexek[82][3] = "UNIQUE"
                indexek[83][0] = "hh_asztal_rendeles_id"
                indexek[83][1] = "hazhoz_honlap"
                indexek[83][2] = "asztal_rendeles_id"
                indexek[84][0] = "hh_honlap_status"
                indexek[84][1] = "hazhoz_honlap"
                indexek[84][2] = "honlap_status"
                indexek[85][0] = "hhp_honlappenz"
                indexek[85][1] = "hazhoz_honlap_penzparos"
                indexek[85][2] = "honlappenz"
                indexek[86][0] = "hhp_fizetoeszkoz_id"
                indexek[86][1] = "hazhoz_honlap_penzparos"
                indexek[86][2] = "fizetoeszkoz_id"

                // nktakrsz a szamlakra
                indexek[87][0] = "rsz_nktakrsz"
                indexek[87][1] = "rendeles_szamlak"
                indexek[87][2] = "nktakrsz"

                // rendeles rkapcsid index
                indexek[88][0] = "rrkapcsid"
                indexek[88][1] = "rendeles"
                indexek[88][2] = "rkapcsid"

                // kaszino megjegyzes uuid index
                indexek[89][0] = "kuuid"
                indexek[89][1] = "kaszino_megjegyzes"
                indexek[89][2] = "kuuid"
                indexek[89][3] = "UNIQUE"

                // kiosk_uuid index
                indexek[90][0] = "kiosk_uuid"
                indexek[90][1] = "asztal_rendeles"
                indexek[90][2] = "kiosk_uuid"

                // An index is created only when no index of that name exists on that table.
                // Changing the column list of an existing name therefore has no effect on
                // databases that already have that index.
                for (i in indexek.indices) {
                    sqll = "SELECT 1 FROM sqlite_master WHERE type = 'index' AND name = ? AND tbl_name = ? LIMIT 1"
                    var megvan = 0
                    adatbazis.ExecuteReader(
                        DB,
                        sqll,
                        indexek[i][0], indexek[i][1]
                    ).use { c -> if (c.count > 0) megvan = 1 }
                    if (megvan == 0) {
                        // Example: row 0 gives "CREATE INDEX
                        // asztal_rendeles_fAsztalAsztal_Rendeles ON asztal_rendeles (asztal_id)".
                        sqll = if ("UNIQUE" == indexek[i][3]) "CREATE UNIQUE INDEX " + indexek[i][0] + " ON " + indexek[i][1] + " (" + indexek[i][2] + ")"
                            else "CREATE INDEX " + indexek[i][0] + " ON " + indexek[i][1] + " (" + indexek[i][2] + ")"
                        DB.execSQL(sqll)
                    }
                }

                //settings megnezese hianyzo settings hozzaadasa
                val settingslista: MutableList<String> =
                    ArrayList()
                // Each entry is name~default. Only names missing from settings are inserted, so
                // these defaults never overwrite stored values.
                settingslista.add("gepid~")
                settingslista.add("adatbazis~")
                settingslista.add("dbuser~")
                settingslista.add("dbpass~")
                settingslista.add("serverip~")
                settingslista.add("webchk~")
                settingslista.add("vandb2~")
                settingslista.add("vandb22~0")
                // The defstand default of 1 matches the helyszin default used while the setting
                // cannot be parsed.
                settingslista.add("defstand~1")
                // Empty positions between the commas are kept as part of the stored value.
                settingslista.add("gyorsgomb~0,1,2,,,,,,")
                settingslista.add("kockameretx~100")
                settingslista.add("kockamerety~58")
                settingslista.add("kds~")
                settingslista.add("kdsgep~")
                settingslista.add("kdskibe~")
                settingslista.add("printerid~")

                settingslista.add("kdsgyors~0")
                settingslista.add("szinkrontip~")
                settingslista.add("alapnezet~")
                // A global szervizdij of 0 makes pultszervizdij return 0.0 for any helyszin
                // without its own fee.
                settingslista.add("szervizdij~0")
                settingslista.add("szervizafa~27")
                settingslista.add("alapbontas~")
                settingslista.add("munkanaporzes~0")
                settingslista.add("fizkilep~0")
                settingslista.add("gyorsterminal~0")
                // A multi-line value whose lines hold three comma-separated numbers each; only the
                // first ~ splits the entry, so the rest stays whole.
                settingslista.add("szinek~0,204,255\r\n125, 3, 166\r\n235, 70, 0\r\n255,51,153\r\n19,19,235\r\n0,165,80\r\n0,88,46\r\n172,28,95\r\n130,147,35\r\n66, 36, 6\r\n186, 133, 25\r\n255, 170, 0")
                settingslista.add("pipa1~")
                settingslista.add("pipa2~")
                settingslista.add("pipa3~")
                settingslista.add("serial~") // serial port
                settingslista.add("serialcheck~") // serial port check
                settingslista.add("kepernyo~")
                settingslista.add("szekszam~0") // székszam kötelező
                settingslista.add("aktemelet~1") // akt emelet mutatása
                settingslista.add("szum_nyomtat~111111111111111111111") // szum nyomtatás
                settingslista.add("munkanap_zar~1")
                settingslista.add("bill_aktiv~0") // billentyűzet aktiválás
                settingslista.add("rendeles_szam~0") // legyen rendeles szam
                settingslista.add("kellbillentyuzet~1") // kellbillentyuzet
                settingslista.add("elonyugta_zaras~0")
                settingslista.add("alban~0") // alban miatt
                // The default of 1 matches the fallback used by szavakbetolt.
                settingslista.add("nyelv~1") // nyelv
                settingslista.add("utolso_sync~")
                settingslista.add("auto_szerviz~0") // szerviz automatikusan hozzavéve
                settingslista.add("csakadmin~0")
                // Built through ekezetconvert_vissza, so it is stored in the same byte-per-char
                // form that beallitasbetolt decodes with ekezetconvert.
                settingslista.add("szernev~" + ekezetconvert_vissza("Szervizdíj"))
                settingslista.add("nullaforintos~1") // Nullaforintos tételeket nyomtasson

                settingslista.add("szamla_penznem~0") // Számla penznem
                settingslista.add("szamla_bor~0") // Számla borravalo
                settingslista.add("szamla_borvegosszeg~0") // Számla borravalo végösszeggel
                settingslista.add("usersorrend~0") // Felhasznalok sorrendje
                settingslista.add("gyorsfizetes~") // gyorsfizetes terminal1
                settingslista.add("gyorsfizetes2~") // gyorsfizetes terminal2
                settingslista.add("rendblokkossze~0") // rendeles blokk osszesites

                settingslista.add("aktivnyelvek~1") // aktív nyelvek
                settingslista.add("szamlanyelv~1") // melyik nyelven menjen a szamla ha tobb nyelv is aktiv
                settingslista.add("blokknyelv~1") // melyik nyelven menjen a rendeles blokk

                settingslista.add("tulkeres~0")

                settingslista.add("hpport~") // hellopay soros port
                // beallitasbetolt switches kellokegomb on when hpvisa is 2.
                settingslista.add("hpvisa~0")
                settingslista.add("hp2ip~") // hellopay ip
                settingslista.add("hp2session~") // session id
                settingslista.add("hp2_unipass~0") // unipass beállítás
                settingslista.add("rendelesmezok~000000000") // rendelesmezo mutatas
                settingslista.add("csakszerv~0") // szerviz
                settingslista.add("asztzar~0")
                settingslista.add("asztzar~0")
                // beallitasbetolt reads a stored 3 here as 6.
                settingslista.add("vevokijelzo~0") // Vevo kijelzo
                settingslista.add("kellvipcheck~0")
                settingslista.add("kellruhatar~0") // kell e termek ruhatar jegyhez
                settingslista.add("ruhatartermek~") // a ruhatar szolgaltatas termekkodja

                settingslista.add("kdsprinter1~")
                settingslista.add("kdsprinter2~")
                settingslista.add("kdsprinter3~")
                settingslista.add("kdsprinter4~")

                settingslista.add("vevohivoip~") // vevohivo IP

                settingslista.add("vanelvitel~0") // elvitel
                settingslista.add("elvitelafa~27") // elvitel afa
                settingslista.add("elvitelszerviz~0") // elvitel szerviz

                settingslista.add("sabeekey~") // sabee
                settingslista.add("sabeehotel~") // sabee
                settingslista.add("sabeemegjegy~") // sabee

                settingslista.add("previologin~") // previologin
                settingslista.add("previopassword~") // previopassword
                settingslista.add("previohotel~") // previohotel
                settingslista.add("previosegment~12") // previosegment

                settingslista.add("penzvonal~0")
                settingslista.add("afaosszevonas~0")
                settingslista.add("afabontasnyom~1") // afabontast

                settingslista.add("elonyugtaszamla~1") // mi szamlazzunk az elonyugtakrol

                settingslista.add("festitran~0") // festi terminal
                settingslista.add("festiport~") // festi port
                settingslista.add("festivisa~0") // festi
                settingslista.add("festiborra~0") // festi

                settingslista.add("debug~0") // debug

                settingslista.add("merlegport~")
                settingslista.add("merlegtipus~0")

                settingslista.add("vonalkodnyom~0") // vonalkod nyomtatas
                settingslista.add("qrkodnyom~0") // qr kod nyomtatas

                settingslista.add("romanpenztar~0") // roman terminal miatt
                settingslista.add("romanpenztartipus~1") // roman terminal miatt
                settingslista.add("romanpenztarcim~") // roman terminal miatt

                settingslista.add("penztartipus~1") // penztar miatt
                settingslista.add("penztartovabb~1") // penztar miatt
                settingslista.add("penztargyujto~1") // penztar miatt

                settingslista.add("festisafemode~0") // festi terminal miatt
                settingslista.add("vevomod~0") // vevo terminal miatt
                settingslista.add("kellokegomb~0")
                settingslista.add("nemkellmunkanap~0")
                settingslista.add("rendvendegbontas~0") // rendeles vendeg bontas

                // penztar
                settingslista.add("vonalkodpenztarport~") // penztar miatt

                // alban miatt
                settingslista.add("albanetterem~")
                settingslista.add("albanzart~1") // alban miatt
                settingslista.add("albanido~30") // alban miatt

                settingslista.add("banktech~") // banktech miatt
                settingslista.add("apikey~")
                settingslista.add("update~1") // update

                settingslista.add("updatelink~https://download.pos.example/update2021/")

                // login
                settingslista.add("ugyfelkartyauser~") // ugyfelkartya
                settingslista.add("ugyfelkartyapassword~") // ugyfelkartya
                settingslista.add("ugyfelkartyastoreid~") // ugyfelkartya

                settingslista.add("napizarasemail~") // email miatt
                settingslista.add("napizarasemailtipus~0") // email miatt
                settingslista.add("logoutonexit~") // logout kilepeskor

                // BORRAVALO
                settingslista.add("borravalovonal~0") // borravalo miatt
                settingslista.add("borravaloqr~0") // borravalo miatt

                // HAzhoz Miatt
                settingslista.add("hazhozszallitas~0") // hazhoz miatt
                settingslista.add("vevovideo~") // vevo video
                settingslista.add("maxkockasor~10") // kocka max sor
                settingslista.add("maxkockaoszlop~7") // kocka max oszlop
                settingslista.add("netpincerapi~") // netpincer api

                settingslista.add("futardij~0") // futardij miatt
                settingslista.add("mennyiido~30") // mennyiido miatt

                settingslista.add("vonalkodvar~500")

                settingslista.add("JalveLia1~") // a fiscal categoriak
                settingslista.add("JalveLia2~") // a fiscal categoriak
                settingslista.add("JalveLia3~") // a fiscal categoriak
                settingslista.add("JalveLia4~") // a fiscal categoriak

                // OTP
                settingslista.add("otpvisa~0") // OTP lehet-e bankkartyaval fizetni
                settingslista.add("otpport~") // OTP Port

                // PRIOR
                settingslista.add("priorcashwait~100");//milliszekundum a válasz lekerdezes elott

            // KIOSK
                settingslista.add("kioskenabled~0") // A kiosk mode megjelenik-e egyaltalan 1 vagy 0
                settingslista.add("vevoadomany~0") // vevo adomany

            settingslista.add("vevohatter~0,0,0")
            settingslista.add("vevobetu~255,255,255")
            // Converted with ekezetconvert_vissza like szernev; the [LF] marker is literal text
            // inside the value.
            settingslista.add("pcd~" + this.ekezetconvert_vissza("Pelda POS a vendeglato rendszer[LF]www.pos.example"))
            // Inserted with modo = 1 by the loop below; beallitasbetolt may later replace it with
            // the MD5 of the apikey.
            settingslista.add("statust~db5055a995a5d03cb05c9060a47072b6")
            settingslista.add("ugyfelkartya~https://ugyfelkartya.hu")
            settingslista.add("tulkeresgyors~0")

            settingslista.add("khvisa~0") // Kifizetesek visaval

            settingslista.add("woltapi~") // WOLT API kulcs

            // The value is computed on every run, but it is used only when the name is still
            // missing from settings.
            settingslista.add("woltutolso~" + globals.utcmost())

            // Written directly in the stored byte-per-char form instead of through
            // ekezetconvert_vissza; ekezetconvert turns it back into normal text when it is
            // loaded.
            settingslista.add("futardijmegnevezes~Fut\u00c3\u00a1r d\u00c3\u00adj") // futár dij ezen a néven

            settingslista.add("szamlazzhu~") // Szamlahu api key
            settingslista.add("szamlazzhuszamlaszamElotag~") // Szamlahu szamlasz elotag
            settingslista.add("szamlazzhuosszevonas~0") // Szamlahu osszevonas szamlazza/fruit
            settingslista.add("szamlazzhuszamlaszam~") // Szamlahu szamlaszam

            // FESTI
            settingslista.add("festiborszaz~0,5,10,15,20") // festi miatt

            settingslista.add("maxkorszam~18") // Maximum hany kort lehet felvenni

            // Ajanlas start
            settingslista.add("ajanlastimer~10")

            // Idle timer
            settingslista.add("idletimer~0")

            // HellopayBack
            settingslista.add("hellopayborravaloszaz~100")

            // NetpincerDirekt
            settingslista.add("netpincerdirekt~1")

            // Utolsó használat ideje
            settingslista.add("lasttimeused~" + "" + globals.Base64Encode(globals.curtime().trim()))

            // Legutolsó meghívás ideje
            settingslista.add("lasttimestatus~" + "" + globals.Base64Encode(globals.curtime().trim()))

            settingslista.add("novopayport~") // Novopay miatt
            settingslista.add("novovisa~") // Novopay miatt

            // VivaPay
            settingslista.add("vivavisa~") // VivaPay bankkartya
            settingslista.add("vivaport~") // VivaPay port

            // SaltPay
            settingslista.add("saltpayvisa~") // SaltPay bankkartya
            settingslista.add("saltpayport~") // SaltPay port

            // RaifPay
            settingslista.add("raifvisa~") // RaifPay bankkartya
            settingslista.add("raifport~") // RaifPay port

            // POS egysegek
            settingslista.add("pos_csatlakoztatva~1")

            // Along with statust and pos_csatlakoztatva, this is one of the three names the loop
            // inserts with modo = 1.
            settingslista.add("profil_kategoria_nezet~0")

            settingslista.add("hazhozfuggo~1")
            settingslista.add("forditottszerviz~0")

            settingslista.add("stornonev~Teszt Elek")
            settingslista.add("stornoira~1000")
            settingslista.add("stornovaros~Mintavaros")
            settingslista.add("stornoutca~Minta")
            settingslista.add("stornoutcatipus~ut")
            settingslista.add("stornohsz~1")
            settingslista.add("stornoadoszam~11111111233")

            // KDS extra settingek
            settingslista.add("kdselvartido~") // hany percenel mondjuk ki azt hogy elkesett
            settingslista.add("kdsosszegzes~0")
            settingslista.add("kdsosszegzestipus~1")

            settingslista.add("positimeout~60")
            settingslista.add("elviteles~0")
            settingslista.add("honlaprendeles~0")
            settingslista.add("honlapkapcstermek~1")
            settingslista.add("hazhozpult~0")
            settingslista.add("visszajaro~0")
            settingslista.add("csakborravalo~0")
            settingslista.add("kdstimer~30")

            settingslista.add("vevokijelzokeptimer~10")
            settingslista.add("vevobetumeret~0")
            settingslista.add("vevoborravalo~1")

            settingslista.add("ntakazonhazhoz~")
            settingslista.add("ntakprovideridhazhoz~")

            //UJ ADOGYITOKARTYA SZAM
            settingslista.add("adougyikarszam~42")
            settingslista.add("versenytermekek~")
            settingslista.add("versenykezdete~")
            settingslista.add("versenyvege~")
            settingslista.add("versenyneve~")
            settingslista.add("muhaszapi~")

            // MYDB
            settingslista.add("mydb~")

            // TEYA
            settingslista.add("teyaclient_id~")
            settingslista.add("teyaclient_secret~")
            settingslista.add("teyaatoken~")
            settingslista.add("teyartoken~")
            settingslista.add("teyastore_id~")
            settingslista.add("teyaterminal_id~")
            settingslista.add("teyatokentime~")

            // SZAMLAK OSSZEGSZERUEK VAGY SEM
            settingslista.add("osszegszeru~0")

            // MINDEN WOLTBOL NYOMTASSA-E SZAMLAT
            settingslista.add("woltszamla~1")

            // WOLTBOL TARTAS NYOMTATASA
            settingslista.add("woltgoszamla~0")

            // MINDEN FOODORABOL NYOMTASSA-E SZAMLAT
            settingslista.add("foodoraszamla~1")

            // FOODORABOL TARTAS NYOMTATASA
            settingslista.add("foodoragoszamla~1")

            // MUNKAIDONYILVANTARTAS
            settingslista.add("munkaidonyilv~0")

            // KIOSK QR LEFELE
            settingslista.add("pcdqr~")

            // KIOSK QR OKEOKE
            settingslista.add("okeokel~")
            settingslista.add("okeokepw~")

            // BRANDAPP
            settingslista.add("brandappuser~")
            settingslista.add("brandappapi~")

            // Szervizdij nyomtatasa a szamlan
            settingslista.add("szervizdijszamlatetel~1")

            // hazhozhonlap auto
            settingslista.add("hazhozhonlapauto~0")

            settingslista.add("fradilink~https://api.pos.example/club/api/")

            settingslista.add("priorrepohar~1")

            // MILE
            settingslista.add("mileip~")

            // Kiosk szep mod
            settingslista.add("kioskszep~")

            // Kasszanyit gomb
            settingslista.add("kasszanyitgomb~0")

            // TABLEVERZUM
            settingslista.add("tableversumapi~")
            settingslista.add("tableversumlink~")
            settingslista.add("tableversumauto~0")

            // CSAK bankkartya borra
            settingslista.add("csakbankkartyaborra~0")

            // JEGY
            settingslista.add("jegyntakazon~")
            settingslista.add("jegyntakproviderid~")

            settingslista.add("foodorapenznem~1")
            settingslista.add("woltpenznem~1")
            settingslista.add("woltkedvezmenypenznem~1")

            // repohar visszavalto
            settingslista.add("repoharvisszavaltoqr~0")
            settingslista.add("repoharvisszavaltoqreerveny~1")
            settingslista.add("repoharvisszavaltopont~1")

            // Nem anydesk-en menjen at
            settingslista.add("anydeskproxy~0")

            settingslista.add("azonnaliszinkronenabled~1")//szuper gyors azonnali szinkronra

            // milliszekundum az uzenetsync lekerdezes gyors esetben
            settingslista.add("lokalszinkronidogyors~10000")
            // milliszekundum az uzenetsync lekerdezes
            settingslista.add("lokalszinkronido~5000")

            // Repoharadougyi
            settingslista.add("repoharadougyi~0")

            // QR olvaso com port
            settingslista.add("qrcodeserial~")

            // vevokijelzo szerviz
            settingslista.add("vevokijelzoszerviz~0")

            // RAIFFEISEN
            settingslista.add("raiffeisenapi~") // admin key
            settingslista.add("raiffeisenkid~") // key id
            settingslista.add("raiffeiseaccnum~") // acc num

            // OTP
            settingslista.add("otpaccnum~") // acc id

            // Mohu rendszer client idja es secretje
            settingslista.add("mohuclient_id~") // client id
            settingslista.add("mohuclient_secret~") // client secret

            // HelloPay adomany
            settingslista.add("hellopayadomanyszazalek~0")

            // Automatikus idokeretek feltoltese
            settingslista.add("fradifeltoltes~0")

            // Termek visszaszamolas ha van feltoltve
            settingslista.add("termekvissza~0")

            // ha visszaszamlalos akkor ki is tiltsuk jelenti
            settingslista.add("termekvisszatiltas~0")

            // BBOX kiadast nyomtato kod
            settingslista.add("bboxkod~")

            // Kaszino login page link
            settingslista.add("kaszinolink~")

            // Kaszino grade naplozas szuro
            settingslista.add("kaszinogradeszuro~11111")

            // Okeoke fizeteskent utalvany penznem
            settingslista.add("okeokeutalvanypenznem~0")

            // Kaszino penznem id
            settingslista.add("kaszinopenznem~0")

            // Szerverbeallitasok
            settingslista.add("szerverbeallitas~0")

            // Elvartborravalo
            settingslista.add("elvartborravalo~0")

            // Okeoke link
            settingslista.add("okeokeviplink~vip.okeoke.io")

            // Barsoft link
            settingslista.add("barsoftapplink~vip.app.barsoft.hu")

            // repoharrendszer
            settingslista.add("mvmrepoharapi~")
            settingslista.add("mvmlink~https://api.arena.example")

            // Adó Gyiti Valto
            settingslista.add("adougyivalto~0")

            settingslista.add("vipvevobor~1")

            // Brandapp vagy sajat rendszer a rendelesek
            settingslista.add("brandapprendelesek~0")

            // okeoke
            settingslista.add("okeokelink~https://integrations.okeoke.io")

            // cashmatic
            settingslista.add("cashmaticcim~")
            settingslista.add("cashmaticlogin~")
            settingslista.add("cashmaticjelszo~")
            settingslista.add("cashmaticjelszo~")

            // Stored in converted form; when this value changes between loads, beallitasbetolt
            // asks asztalform to run emeletfrissites.
            settingslista.add("emeletnevek~" + ekezetconvert_vissza("Földszint,I. emelet,II. emelet,III. emelet,Kert"))

            // split with limit 2 keeps any later ~ inside the value. A name listed twice is
            // inserted only once, because the second pass already finds the row.
            for (sor in settingslista) {
                    val resz = sor.split("~", limit = 2)
                val varname = resz[0]
                val kezd = if (resz.size > 1) resz[1] else ""

                    // SUM(1) over no rows is NULL, so IFNULL turns the missing case into 0.
                    val exist = adatbazis.ExecuteScalarLong(DB, "SELECT IFNULL(SUM(1), 0) FROM settings WHERE var = ?", varname)
                    if (exist == 0L) {
                        // uj setting
                        val modosit = varname == "statust" || varname == "profil_kategoria_nezet" || varname == "pos_csatlakoztatva"
                        if (modosit) {
                            adatbazis.ExecuteNonQuery(DB, "INSERT INTO settings (var, value, modo) VALUES (?, ?, 1)", varname, kezd)
                        } else {
                            adatbazis.ExecuteNonQuery(DB, "INSERT INTO settings (var, value) VALUES (?, ?)", varname, kezd)
                        }
                    }
            }

                // szinkron sor letrehozasa, ha meg nincs
                val szinkron = adatbazis.ExecuteScalarLong(DB, "SELECT COUNT(*) FROM szinkron")
                // The single szinkron row with szinkronid 1 is created only in an empty table. A
                // non-zero maxmodos seeds modositas and is then cleared.
                if (szinkron == 0L) {
                    if (maxmodos != 0L) {
                        // maxmodos is written as quoted text into a bigint column; SQLite's
                        // numeric affinity stores it as a number.
                        sqll = "INSERT INTO szinkron (szinkronid,gep, modositas) VALUES (1,null, '$maxmodos')"
                        DB.execSQL(sqll)
                        maxmodos = 0
                    } else {
                        sqll = "INSERT INTO szinkron (szinkronid,gep) VALUES (1,null)"
                        DB.execSQL(sqll)
                    }
                }

                // serverip konverzió
                      DB.execSQL("UPDATE settings SET value = 'pos.example'  WHERE var = 'serverip' AND value = 'oldpos.example'")
                      // These rewrites run on every start but change only rows that still hold the
                      // old values.
                      DB.execSQL("UPDATE settings SET value = 'https://download.pos.example/update20/'  WHERE var = 'updatelink' AND value = 'https://oldpos.example/support/update20/'")

                      DB.execSQL("DELETE FROM gep WHERE gepid > 130");

            } catch (ex: Exception) {
                // Any failure that reaches here ends the whole check, so the steps after the
                // failing statement do not run on this start.
                globals.hiba(sqll + ex.message + globals.stacktrace(ex))
            }
        }
    }

    /**
     * Runs before any activity of the process is created, so context is ready before a screen
     * calls betoltes or any loader.
     */
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // versionName may be null; a null value and a failed lookup both leave verzio empty.
        try { verzio = packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (ex: java.lang.Exception) { }
    }
}
