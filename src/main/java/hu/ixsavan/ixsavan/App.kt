package hu.ixsavan.ixsavan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import hu.ixsavan.ixsavan.globals.forgalommezofeltolt
import hu.ixsavan.ixsavan.globals.forgalommezok
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import java.nio.charset.Charset

class App : Application() {
    companion object {
        lateinit var context: Context
        var adminform: admin? = null
        var allapotform: szinkronallapot? = null
        var kdsform: kds? = null
        var loginscr: MainWindow? = null
        var splash: splash? = null
        var euroar: Double? = null
        var idotermekek:            Map<Long, List<idoszakostype>>? = null
        var idotermekkiszerelesek:  Map<Long, List<idoszakostype>>? = null
        var idokategoriak:          Map<Long, List<idoszakostype>>? = null
        var alappenznem: String = " Ft"
        var helyszin: Long = 1L
        var helyszinnev: String = ""
        var verzio: String = ""
        var maxmodos: Long = 0L
        fun lepjelmarki(ablak: Activity?) { ablak?.finishAffinity() }
        var aktnyelv = -1
        val nyelvverzio: MutableIntState = mutableIntStateOf(0)
        fun uzenet(ablak: Activity?, szoveg: CharSequence, utana: Runnable?)
        {
            // Without a live window the text is logged and the follow-up still runs, so callers
            // always continue.
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, msgtipus.Ok, valasz = { utana?.run() }).ShowDialog()
            else { hiba("uzenet (nincs ablak): $szoveg"); utana?.run() }
        }
        fun uzenet(ablak: Activity?, szoveg: CharSequence, tipus: msgtipus, valasz: (Int) -> Unit)
        {
            // Without a live window the message is only logged and valasz is never called.
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, tipus, valasz = valasz).ShowDialog()
            else hiba("uzenet (nincs ablak): $szoveg")
        }
    
        fun uzenet(ablak: Activity?, szoveg: CharSequence, tipus: msgtipus, extra: @Composable () -> Unit, extramagassag: Int, valasz: (Int) -> Unit) {
            if (ablak != null && !ablak.isFinishing) msg(ablak, szoveg, tipus, valasz = valasz, extra = extra, extramagassag = extramagassag).ShowDialog()
            else hiba("uzenet (nincs ablak): $szoveg")
        }
    
        var aktmuszak = -1L
        var aktmunkanap = -1L
        var alappenzkerek = 0
        var asztalform: asztalterkep? = null
        var termekform: termekfelutes? = null
        var szavak: Map<String, String>? = null
        var szavak2: Map<String, String>? = null
        var beallitasok: FruitBeallitas? =  null
        var vanecustom = 0
        var gepid: Long = -1
        var hazhozform: hazhozszallitas? = null
        private val teyaformState = mutableStateOf<teya?>(null)
    
        var kaszino: kaszino? = null
        var szinkronszerv: szinkron? = null
        var modositok: Map<Long, appmodositokgridtype> = HashMap()
    
        fun kaszinoindit()
        {
            try {
                synchronized(this) {
                    // The lock keeps two callers from both creating a kaszino; it is only created
                    // when a non-empty kaszinolink setting exists.
                    if (kaszino == null && (beallitasok?.ertek("kaszinolink") ?: "") != "") kaszino = kaszino()
                }
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()) }
        }
    
    
        @Volatile
        private var betoltve = false
        fun betoltve(): Boolean { return betoltve }
        fun szinkronstart()
        {
            szinkronszerv = szinkron()
            termekvisszasync.indit()
            geptorles.figyelindit()
        }
    
        @Synchronized
        fun betoltes()
        {
            // Guarded by @Synchronized and the volatile flag, so repeated calls load only once
            // until ujraindit clears the flag.
            if (betoltve) return

            mindenbetolt()

            // On a reload the existing sync object is kept and its timer restarted if stopped,
            // rather than creating a second one.
            if (szinkronszerv == null) szinkronstart()
            else szinkronszerv?.let { sz ->
                sz.szinkronstop = 0
                if (!sz.timer1.Enabled()) {
                    sz.timer1.Interval = 1000L
                    sz.timer1.Start()
                }
            }
            kaszinoindit()
            ntak.indit()

            // Set last so betoltve() stays false while any loading step is still running.
            betoltve = true
        }
    
        fun gepnev() : String
        {
            val pref = context.getSharedPreferences("ixsavan", 0)
            var nev = pref.getString("gepnev", "") ?: ""
            // A saved name always wins; otherwise a name is built each time and not stored, e.g.
            // model "SM-A515F" and id "ab12..." give "Android-SMA515F-AB12".
            if (nev != "") return nev
    
            val modell = Regex("[^A-Za-z0-9]").replace(Build.MODEL, "")
            val azon = (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "").take(4).uppercase()
    
            nev = "Android-" + modell + if (azon != "") "-" + azon else ""
            return nev
        }
        fun gepnevment(nev: String) {
            context.getSharedPreferences("ixsavan", 0).edit().putString("gepnev", nev.trim()).apply()
        }
    
        fun ujraindit()
        {
            // Clearing the flag first lets the splash screen trigger a full betoltes again after
            // the restart.
            betoltve = false
            Handler(Looper.getMainLooper()).post {
                val i = Intent(context, splash::class.java)
                // CLEAR_TASK together with NEW_TASK drops every open screen, and NEW_TASK is
                // needed because the start comes from the application context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(i)
            }
        }
    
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


        
        val cp1252: Charset = Charset.forName("windows-1252")
        /**
         * Reinterprets UTF-8 bytes as windows-1252 text, the inverse of ekezetconvert; any failure
         * yields an empty string.
         */
        fun ekezetconvert_vissza(utf16String: String): String  { var utf = "" ; try { var utf8Bytes = utf16String.toByteArray(Charsets.UTF_8); utf = String(utf8Bytes, cp1252) } catch (ex: java.lang.Exception) { } ; return utf }
        
        /**
         * Null input and conversion errors both give an empty string.
         */
        fun ekezetconvert(utf16String: String?): String  { var utf = "" ; try { var utf16Bytes = utf16String?.toByteArray(cp1252) ?: return ""; utf = String(utf16Bytes, Charsets.UTF_8) } catch (ex: java.lang.Exception) { } ; return utf }
        
        var teyaform: teya?
            get() = teyaformState.value
            set(value) { teyaformState.value = value }
    
        fun pultonkentiszerviz(DB2: SQLiteDatabase?, helyiid: Long) : Double
        {
            try
            {
                val DB3 = DB2 ?: adatbazis.SqliteHelper.readableDatabase
                try
                {
                    val FDT0 = adatbazis.RunQuery(DB3, "SELECT pulton_kenyelmi_ido FROM helyi WHERE helyi_id=?", helyiid.toString())
                    if (FDT0!!.next())
                    {
                        return FDT0.getString("pulton_kenyelmi_ido").replace(".", ",").toDoubleOrNull() ?: 0.0
                    }
    
                    return 0.0
    
                    // finally ezt is lefuttatja
                }
                finally { if(DB2 == null) DB3.close() }
            }
    
            catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()) }
            return 0.0
        }
        var pultonkentiszerviz: Map<Long, Double> = HashMap()
    
        fun tranzakcioinsert(ujtran: tranzakcioinserttype, DB2: SQLiteDatabase, felhobe: Boolean = true): Int
        {
            try
            {
                // Az új tranzakcióazonosító a forgalommezők számlálójából jön
                val fm = forgalommezok ?: error("tranzakcioinsert: nincs forgalommezok")
                // New ids are always one above the last value held in forgalommezok, e.g. a
                // counter of 41 gives 42; two callers racing here without outside locking would
                // read the same counter.
                val tranid = fm.vip_tranzakcio + 1

                adatbazis.ExecuteNonQuery(DB2, "INSERT INTO vip_tranzakcio (tranzakcioid, vt_penznem, ugyfel_id, user_id, gep_id, datum, osszeg, tranzakcio_tipus, vt_munkanap_id,  helyszin_id, asztalrendeles_id, kiegyenlitendo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    tranid, ujtran.vt_penznem, ujtran.ugyfel_id, ujtran.user_id, ujtran.gep_id, ujtran.datum, ujtran.osszeg,
                    ujtran.tranzakcio_tipus, ujtran.vt_munkanap_id, ujtran.helyszin_id, ujtran.asztalrendeles_id, ujtran.kiegyenlitendo)
    
                // The local counter is only advanced after the INSERT and this UPDATE succeed, so
                // a failed insert leaves the next id unchanged and the same number is tried again.
                DB2.execSQL("UPDATE szinkron SET vip_tranzakcio = '" + tranid + "'")
                fm.vip_tranzakcio = tranid
                // A 0, 1 és 4 típusú tranzakciók nem kerülnek fel a felhőbe
                if (ujtran.tranzakcio_tipus != 0 && ujtran.tranzakcio_tipus != 1 && ujtran.tranzakcio_tipus != 4) {
                    // The local row is already written at this point, so returning 0 means saved
                    // locally but not sent, while 1 means both, and -1 means the local insert
                    // itself failed.
                    if (!felhobe) return 0
                    // Network calls cannot run on the main thread, so there the upload goes to a
                    // background thread and its result is not awaited; the method then returns 1
                    // even if the upload later fails.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Thread { viptranzakciofelkuld(ujtran, tranid) }.start()
                    } else {
                        if (!viptranzakciofelkuld(ujtran, tranid)) return 0
                    }
                }
    
                return 1
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()); return -1}
        }

        // A tranzakció felküldése a felhőbe; csak az "1"-re végződő válasz számít sikernek
        private fun viptranzakciofelkuld(ujtran: tranzakcioinserttype, tranid: Long): Boolean {
            return try {
                val apikey = beallitasok?.ertek("apikey") ?: ""
                if (apikey == "") false
                else {
                    val valasz = globals.felhopost("https://api.vendor.example/pos30/viptranzakcio3.php", listOf(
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
                    // Only a reply whose trimmed text ends in "1" counts as success; an empty or
                    // error reply gives false.
                    valasz.trim().endsWith("1")
                }
            } catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()); false }
        }

        // A VIP-egyenleg lekérdezése a felhőből; null, ha nincs kapcsolat vagy nem egyező a válasz
        fun vipegyenleg(vipid: Long): vipvalasztype? {
            return try {
                if (szinkronszerv?.onlinee() != 1) null
                else {
                    val apikey = beallitasok?.ertek("apikey") ?: ""
                    if (apikey == "") null
                    else {
                        val j = org.json.JSONObject(globals.felhopost("https://api.vendor.example/pos30/vipegyenleg3.php",
                            listOf("apikey" to apikey, "vipid" to vipid.toString())))
                        val valasz = vipvalasztype(j.optLong("vipid", Long.MIN_VALUE), j.optDouble("egyenleg", 0.0),
                            j.optDouble("vk_points", 0.0), j.optDouble("vk_money", 0.0), j.optDouble("leemeet", 0.0),
                            j.optString("dbid", "").toIntOrNull() ?: 0)
                        // A reply for a different or missing vipid (defaulting to Long.MIN_VALUE)
                        // is rejected, so a null result covers offline, no apikey, a mismatch and
                        // errors alike.
                        if (valasz.vipid == vipid) valasz else null
                    }
                }
            } catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()); null }
        }

        fun fruigloginsert(ujlog: fruitlogtype, DB2: SQLiteDatabase)
        {
            try
            {
                val fm = forgalommezok ?: error("fruigloginsert: nincs forgalommezok")
                // Unlike tranzakcioinsert, the counter is advanced before the INSERT, so a failed
                // insert still uses up this id.
                val fruitlogid = fm.fruitlog + 1
                fm.fruitlog = fruitlogid

                val sqll = "INSERT INTO fruitlog (fruitlogid, user_id, helyszin_id, gep_id, munkanap_id, asztal_id, hivatkozas_id, datum, tipus, field1, field2, field3, asztal_rendeles_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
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

                DB2.execSQL("UPDATE szinkron SET fruitlog = '" + fm.fruitlog + "'")
            }
            catch (ex: java.lang.Exception) { hiba(ex.message + ex.stacktrace()) }
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Stored first so the companion helpers using context work once the application exists.
        context = applicationContext
        try { verzio = packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (ex: java.lang.Exception) { }
    }
}
