/*
 * Holds process-wide state and helpers: the signed-in user's fields, per-device ID counters in
 * forgalommezok, an unread-message count kept as Compose state, and a buffer of error texts that
 * are still waiting to be written. Errors go through hiba. It either queues the text in fuggohibak
 * or drains the queue and writes each entry with hibair into the errorlog table, taking the row ID
 * from the forgalommezok counter. forgalommezofeltolt loads those counters and then flushes the
 * queue, so errors raised before loading are kept rather than dropped. ID ranges are per device:
 * device N uses the open interval from (N-1)*100000000 to N*100000000, and maxid, ujkifizetesid
 * and the counter defaults all rely on it. Other helpers cover Base64 and MD5 text encoding, form
 * POSTs, menu and amount-discount arithmetic, clock checks, important-message popups and plain
 * receipt printing.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.util.Base64

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.forgalommezoktype
import hu.ixsavan.ixsavan.tableload.menufizetkiszamoltype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.MathContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object globals {

    /**
     * Default charset for Base64Encode/Base64Decode and for both the request body and the response
     * text of felhopost.
     */
    val cp1252: Charset = Charset.forName("windows-1252")

    var demouser: Int = 0
    /**
     * Set while an important-message dialog is being prepared or shown, so uzenetdarab never opens
     * a second one. It is volatile because the caller's thread, the UI thread and the worker
     * thread started from the dialog callback all write it.
     */
    @Volatile
    var fontosnyitva: Boolean = false
    /**
     * Stays null until forgalommezofeltolt runs. While it is null, hiba queues messages instead of
     * writing them and hibair returns without doing anything.
     */
    var forgalommezok: forgalommezoktype? = null

    @Volatile
    var idoelteres: Long? = null

    var kellfigyelmeztetes: Int = 0
    var maxfiz: Double? = null
    /**
     * Set to 1 only after forgalommezofeltolt finishes its query. ujkifizetesid reloads the
     * counters while it is 0.
     */
    var voltforgalommezofeltolt: Int = 0

    @Volatile
    var aktstack = "splash"
    var username: String = ""
    /**
     * -1 until a user is set. uzenetdarab uses it as the recipient filter, so with -1 only
     * location-addressed messages match.
     */
    var userid: Long = -1
    var utolsofigyelmeztetes: Date = Date()
    var jogszint: Long = 1
    var jogg = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111"

    // A fuggőben lévő hibák memóriapufferbe kerülnek, ha nem mehet
    // azonnal az adatbázisba (nincs kapcsolat, tranzakció folyik),
    // és onnan ürítődnek ki, amikor lehetőség nyílik rá.
    private val fuggohibak: MutableList<String> = ArrayList()

    // Olvasatlan üzenetek száma Compose állapotként.
    val olvasatlanallapot: MutableState<Int> = mutableStateOf(0)

    /**
     * Reads and writes pass straight through to olvasatlanallapot, so assigning from any code,
     * including background threads, updates the Compose state that UI readers observe.
     */
    var olvasatlandarab: Int
        get() = olvasatlanallapot.value
        set(ertek) {
            olvasatlanallapot.value = ertek
        }

    fun Base64Encode(plainText: String): String {
        // windows-1252 bytes, so characters outside that charset are replaced during encoding.
        // NO_WRAP keeps the result on a single line without line breaks.
        val plainTextBytes = plainText.toByteArray(cp1252)
        return Base64.encodeToString(plainTextBytes, Base64.NO_WRAP)
    }

    fun Base64Decode(base64EncodedData: String): String {
        // DEFAULT flags accept input with or without line breaks, so text from Base64Encode
        // round-trips. Malformed Base64 makes Base64.decode throw IllegalArgumentException to the
        // caller.
        val base64EncodedBytes = Base64.decode(base64EncodedData, Base64.DEFAULT)
        return String(base64EncodedBytes, cp1252)
    }

    // UTF-8-ban kódol, hogy az ékezetes karakterek ne sérüljenek.
    fun Base64EncodeUTF8(plainText: String): String {
        // Not interchangeable with Base64Encode/Base64Decode: text encoded here and decoded with
        // the cp1252 variant turns each non-ASCII character into several characters.
        val plainTextBytes = plainText.toByteArray(Charset.forName("UTF-8"))
        return Base64.encodeToString(plainTextBytes, Base64.NO_WRAP)
    }

    // UTF-8-ban dekódol, hogy az ékezetes karakterek ne sérüljenek.
    fun Base64DecodeUTF8(base64EncodedData: String): String {
        val base64EncodedBytes = Base64.decode(base64EncodedData, Base64.DEFAULT)
        return String(base64EncodedBytes, Charset.forName("UTF-8"))
    }

    // `mezok` urlencode-olt key=value párokként megy POST kérésben,
    // a válasz szövegként jön vissza, amit a hívó dolga kibontani.
    fun felhopost(cim: String, mezok: List<Pair<String, String>>): String {
        // Only the values are percent-encoded, as UTF-8 bytes; keys are inserted as given. For
        // example, ("nev", "á b") becomes nev=%C3%A1+b, and pairs are joined with '&'.
        val data = mezok.joinToString("&") {
            "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
        }

        val url = URL(cim)
        // No network traffic happens yet. The connection is made when the output stream is
        // requested below.
        val con = url.openConnection() as HttpURLConnection
        try {
            con.setRequestMethod("POST")
            con.setRequestProperty("Accept", "application/json")
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Both the connect and the read wait are capped at 15 seconds. A timeout, or an error
            // status that makes getInputStream throw, propagates to the caller as an exception.
            con.setConnectTimeout(15000)
            con.setReadTimeout(15000)
            con.setDoOutput(true)
            // Closing the stream through use finishes the request body before the response is
            // read.
            con.getOutputStream().use { os -> os.write(data.toByteArray(cp1252)) }
            val ki = ByteArrayOutputStream()
            con.getInputStream().use { inputStream -> inputStream.copyTo(ki) }
            // The response is always decoded as windows-1252, whatever charset the server
            // declares. The finally block disconnects on both success and failure.
            return String(ki.toByteArray(), cp1252)
        } finally {
            con.disconnect()
        }
    }

    // A termékek listájából kigyűjti a menüket: a főtétel árát és darabszámát, valamint
    // az altételek összárát és számát. Altétel nélküli menünél a menu_id törlődik.
    fun getmenuarany(termekek: List<termekgridtyp_alap>): List<menufizetkiszamoltype> {
        val menuaranysabee: MutableList<menufizetkiszamoltype> = ArrayList()
        var i = 0
        for (t1 in termekek) {
            if (t1.menu_id != null) {
                // A row is a menu head when its menu_id equals its own rendelesid. Rows whose
                // menu_id points at another row's rendelesid are sub-items of that menu.
                if (t1.menu_id == t1.rendelesid) {
                    val ujmenu = menufizetkiszamoltype()
                    ujmenu.fomenudarab = t1.termekdarabfelütött
                    ujmenu.menuid = t1.rendelesid
                    ujmenu.fomenuar = t1.termekarmod
                    var k = 0
                    // Scans the whole list again for each head, so sub-items may appear before or
                    // after it. The k != i test keeps the head from counting as its own sub-item.
                    while (k < termekek.size) {
                        if (termekek[k].menu_id != null) {
                            if (termekek[k].menu_id == t1.rendelesid && k != i) {
                                //al termékeknek menüár szerinti arány
                                ujmenu.utolsoelem = k
                                // A zero-priced sub-item counts as 0.000001, so a menu whose
                                // sub-items are all free still has a positive total. For example,
                                // sub-items priced 0.0 and 500.0 give menuteljesar 500.000001 and
                                // tetelekszama 2.
                                ujmenu.menuteljesar += if (termekek[k].termekarmod == 0.0) 0.000001 else termekek[k].termekarmod
                                ujmenu.tetelekszama += 1
                            }
                        }
                        k += 1
                    }
                    menuaranysabee.add(ujmenu)
                }
            }
            i += 1
        }
        // Changes the caller's list in place: a head with no sub-items has its menu_id cleared, so
        // later checks treat it as an ordinary item. Its entry stays in the returned list with
        // tetelekszama 0.
        for (m1 in menuaranysabee) {
            if (m1.tetelekszama == 0) {
                for (t in termekek) {
                    if (t.menu_id != null) {
                        if (t.menu_id == m1.menuid) {
                            t.menu_id = null
                        }
                    }
                }
            }
        }
        return menuaranysabee
    }

    // TEYA naplófájlba ír
    fun teyalog(uzenet: String) {
        try {
            // Log files live under a teyalogs folder in the app's private files directory, which
            // is created on first use.
            val logdir = File(App.context.filesDir, "teyalogs")
            if (!logdir.exists()) {
                logdir.mkdirs()
            }
            val filename = File(logdir, SimpleDateFormat("", Locale.US).format(Date()) + ".txt")
            // Each entry is one line: the local curtime stamp, a space, the text and CRLF. Any I/O
            // failure is reported through hiba instead of being thrown.
            filename.appendText(curtime() + " " + uzenet + "\r\n")
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
        }
    }

    // Frissíti a TEYA OAuth tokent, ha nem volt refresh újabb mint 20 óra
    fun teyarefresh(DB2: SQLiteDatabase?) {
        try {
            val b = App.beallitasok ?: return
            // Nothing happens unless the refresh token and both client credentials are set. An
            // empty stored refresh token therefore turns refreshing off until it is set again.
            if (b.ertek("teyartoken") == "" || b.ertek("teyaclient_id") == "" || b.ertek("teyaclient_secret") == "") {
                return
            }
            // Minutes since the epoch. The stored teyatokentime is in the same unit, so the 1200
            // threshold is 20 hours. A missing or non-numeric stored time counts as 0, which
            // forces a refresh.
            val Timestamp = (System.currentTimeMillis() / 1000 / 60).toDouble()
            val teyatimestamp = b.ertek("teyatokentime").toDoubleOrNull() ?: 0.0
            if (Timestamp - teyatimestamp > 1200.0) {
                val uri = teyahttp.idcim("https://identity.cloud.saltpay.co/", "oauth/v2/oauth-token")
                // HTTP Basic credentials: client_id and client_secret joined by ':' and
                // Base64-encoded from windows-1252 bytes.
                val auth = Base64Encodedefault(b.ertek("teyaclient_id") + ":" + b.ertek("teyaclient_secret"))
                val data = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(b.ertek("teyartoken"), "UTF-8")
                teyalog("===>$uri grant_type=refresh_token")
                val v = teyahttp.keres("POST", uri, "application/x-www-form-urlencoded", data, "Basic $auth", 10000)
                // On failure or an empty body the stored tokens and time stay untouched, so the
                // next call tries again.
                if (!v.sikeres || v.szoveg == "") {
                    teyalog("<=== SIKERTELEN REFRESH ${v.kod} ${teyahttp.hibaszoveg(v, setOf(400))}")
                    hiba("TEYA refresh sikertelen!")
                    return
                }
                val token = teyahttp.gson.fromJson(v.szoveg, teyatokenvalasztype::class.java)
                teyalog("<=== REFRESH OK")
                // A response that parses but has no access_token also leaves every setting
                // unchanged.
                if (token?.access_token.isNullOrEmpty()) {
                    return
                }

                // Uses the connection passed in if there is one, otherwise the default connection.
                val db = DB2 ?: adatbazis.kapcsolat()
                //Az új OAuth token hozzáadva az adatbázishoz
                var ertek = "teyaatoken"
                var valt = token?.access_token.orEmpty()
                // Each value is written both to the settings row (marked modo = 1) and to the
                // in-memory App.beallitasok, so later ertek calls see it without a reload.
                adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ?, modo = 1 WHERE var = ?", valt, ertek)
                b.put(ertek, valt)
                //Az új OAuth frissítési token hozzáadva az adatbázishoz
                ertek = "teyartoken"
                // If the response lacks refresh_token, an empty value is stored, and from then on
                // the guard at the top of the method returns early.
                valt = token?.refresh_token.orEmpty()
                adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ?, modo = 1 WHERE var = ?", valt, ertek)
                b.put(ertek, valt)

                //A frissítés ideje percben
                ertek = "teyatokentime"
                // The time is written last. If an earlier write throws, the old time remains and
                // the next call refreshes again.
                valt = hu.ixsavan.ixsavan.tableload.Math.ToString(Timestamp)
                adatbazis.ExecuteNonQuery(db, "UPDATE settings SET value = ?, modo = 1 WHERE var = ?", valt, ertek)
                b.put(ertek, valt)
            }
        } catch (ex: Exception) {
            hiba("TEYA refresh sikertelen!")
            hiba(ex.message + stacktrace(ex))
        }
    }

    fun Base64Encodedefault(plainText: String): String {
        // Same result as Base64Encode: windows-1252 bytes, single-line output. teyarefresh uses it
        // for the Basic credentials.
        val plainTextBytes = plainText.toByteArray(Charset.forName("windows-1252"))
        return Base64.encodeToString(plainTextBytes, Base64.NO_WRAP)
    }

    // A hash bájtjait egyenként formázva fűzi össze.
    fun CalculateMD5Hash(input: String): String {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            //String -> Byte[] konvertálás
            val hash = md5.digest(input.toByteArray(Charsets.US_ASCII))
            val sBuilder = StringBuilder()
            for (b in hash) {
                // %02x formats each signed byte as two unsigned hex digits, so the 16-byte digest
                // becomes 32 lowercase hex characters.
                sBuilder.append(String.format("%02x", b))
            }
            sBuilder.toString()
        } catch (e: Exception) {
            ""// ha nem sikerül, üres sztring
        }
    }

    /** A gyártói felhő (licenc, regisztráció, VIP) címe; a "felhocim" beállítás felülírja. */
    fun felhocim(): String {
        // The database is queried only when App.beallitasok is missing or returns null for the
        // key. A failed query counts as no value.
        val c = App.beallitasok?.ertek("felhocim") ?: try {
            adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT value FROM settings WHERE var = 'felhocim'")
        } catch (_: Exception) { null }
        // An empty or missing setting falls back to the built-in address.
        return if (c.isNullOrEmpty()) "https://api.vendor.example/" else c
    }

    fun curtime(): String {
        // Local-time stamp in the same pattern that lasttimecheck parses and hibair stores in
        // errorlog.ido.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    fun curtim(): Date {
        return Date()
    }

    // Az aktuális UTC idő szöveges formában.
    fun utcmost(): String {
        val f = SimpleDateFormat("", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    fun stacktrace(ex: Throwable): String {
        // Returns the full printed trace, including causes. Callers append it to ex.message when
        // reporting through hiba.
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    // A szinkron tábla azonosító-számlálóit tölti be a forgalommezok-be
    fun forgalommezofeltolt() {
        try {
            val fm = forgalommezoktype()
            // The new object is assigned before the query runs, so forgalommezok is non-null even
            // if the query fails. In that case voltforgalommezofeltolt stays 0, and ujkifizetesid
            // tries the load again.
            forgalommezok = fm
            val DB2 = adatbazis.kapcsolat()
            // Lowest ID in this device's range. For example, gepid 3 gives 200000000. Each IFNULL
            // below makes an unset counter start from this value.
            val start = (App.gepid - 1L) * 100000000L
            // kifizetesek works differently from the other columns: when its counter is NULL it
            // falls back to the highest kifizetesid already in this device's range, or to start if
            // there is none.
            val sqll = "SELECT IFNULL(rendeles, " + start + ") as rendeles , IFNULL(asztal_rendeles, " + start +
                    ") as asztal_rendeles , IFNULL(asztal_rendeles_szamlak, " + start + ") as asztal_rendeles_szamlak , IFNULL(rendeles_kifizetes, " + start +
                    ") as rendeles_kifizetes , IFNULL(borravalo, " + start +
                    ") as borravalo , IFNULL(asztal_rendeles_kupon, " + start +
                    ") as asztal_rendeles_kupon , IFNULL(rendeles_szamlak, " + start +
                    ") as rendeles_szamlak , IFNULL(storno, " + start + ") as storno , IFNULL(rendeles_blokk, " + start +
                    ") as rendeles_blokk , IFNULL(tulajdonsag_vendeg, " + start +
                    ") as tulajdonsag_vendeg , IFNULL(asztal_rendeles_nevek, " + start +
                    ") as asztal_rendeles_nevek , IFNULL(asztal_rendeles_korok, " + start +
                    ") as asztal_rendeles_korok , IFNULL(errorlog, " + start +
                    ") as errorlog , IFNULL(vip_tranzakcio, " + start +
                    ") as vip_tranzakcio ,IFNULL(hazhoz_futartranzakcio, " + start +
                    ") as hazhoz_futartranzakcio ,IFNULL(rendeles_szamlak_afa, " + start +
                    ") as rendeles_szamlak_afa ,IFNULL(hazhoz_wolt, " + start +
                    ") as hazhoz_wolt ,IFNULL(hazhoz_netpincer, " + start +
                    ") as hazhoz_netpincer ,IFNULL(rendeles_modositok, " + start +
                    ") as rendeles_modositok ,IFNULL(hazhoz_honlap, " + start +
                    ") as hazhoz_honlap ,IFNULL(kifizetesek, (SELECT IFNULL(MAX(kifizetesid), " + start +
                    ") FROM kifizetesek WHERE kifizetesid > " + start + " AND kifizetesid < " + (100000000L + start) +
                    ")) as kifizetesek ,IFNULL(fruitlog, " + start + ") as fruitlog  FROM szinkron"
            (adatbazis.ExecuteReader(DB2, sqll) as Cursor).use { sqlr2 ->
                while (sqlr2.moveToNext()) {
                    // Each counter is copied into memory. If szinkron has several rows the last
                    // one wins; if it has none, fm keeps the values it was created with.
                    fm.rendeles_szamlak_afa = ertekl(sqlr2, "rendeles_szamlak_afa")
                    fm.rendeles = ertekl(sqlr2, "rendeles")
                    fm.asztal_rendeles = ertekl(sqlr2, "asztal_rendeles")
                    fm.asztal_rendeles_szamlak = ertekl(sqlr2, "asztal_rendeles_szamlak")
                    fm.rendeles_kifizetes = ertekl(sqlr2, "rendeles_kifizetes")
                    fm.borravalo = ertekl(sqlr2, "borravalo")
                    fm.asztal_rendeles_kupon = ertekl(sqlr2, "asztal_rendeles_kupon")
                    fm.rendeles_szamlak = ertekl(sqlr2, "rendeles_szamlak")
                    fm.storno = ertekl(sqlr2, "storno")

                    fm.rendeles_blokk = ertekl(sqlr2, "rendeles_blokk")
                    fm.tulajdonsag_vendeg = ertekl(sqlr2, "tulajdonsag_vendeg")
                    fm.asztal_rendeles_nevek = ertekl(sqlr2, "asztal_rendeles_nevek")

                    fm.asztal_rendeles_korok = ertekl(sqlr2, "asztal_rendeles_korok")
                    fm.errorlog = ertekl(sqlr2, "errorlog")
                    fm.vip_tranzakcio = ertekl(sqlr2, "vip_tranzakcio")

                    fm.fruitlog = ertekl(sqlr2, "fruitlog")
                    fm.hazhoz_netpincer = ertekl(sqlr2, "hazhoz_netpincer")
                    fm.hazhoz_wolt = ertekl(sqlr2, "hazhoz_wolt")

                    fm.rendeles_modositok = ertekl(sqlr2, "rendeles_modositok")
                    fm.hazhoz_honlap = ertekl(sqlr2, "hazhoz_honlap")
                    fm.hazhoz_futartranzakcio = ertekl(sqlr2, "hazhoz_futartranzakcio")

                    fm.kifizetesek = ertekl(sqlr2, "kifizetesek")
                }
            }

            // The flag is set only after a successful read. The flush then writes every error
            // queued before the counters were available.
            voltforgalommezofeltolt = 1
            fuggohibakiir()
        } catch (e: Exception) {
            // forgalommezok is already non-null here, so hiba writes this failure directly unless
            // the current thread is inside a transaction.
            val st = e.message + stacktrace(e)
            hiba(st)
        }
    }

    // Ékezet nélküli cserék
    fun ekezetcsere(str0: String): String {
        var szoveg = str0
        // Each call replaces every occurrence of one character; characters not listed stay as they
        // are.
        szoveg = szoveg.replace('á', 'a')
        szoveg = szoveg.replace('é', 'e')
        szoveg = szoveg.replace('ü', 'u')
        szoveg = szoveg.replace('ű', 'u')
        szoveg = szoveg.replace('ú', 'u')
        szoveg = szoveg.replace('í', 'i')
        szoveg = szoveg.replace('ö', 'o')
        szoveg = szoveg.replace('ő', 'o')
        szoveg = szoveg.replace('ó', 'o')
        szoveg = szoveg.replace('Á', 'A')
        szoveg = szoveg.replace('É', 'E')
        szoveg = szoveg.replace('Ü', 'U')
        szoveg = szoveg.replace('Ű', 'U')
        szoveg = szoveg.replace('Ú', 'U')
        szoveg = szoveg.replace('Í', 'I')
        szoveg = szoveg.replace('Ö', 'O')
        szoveg = szoveg.replace('Ő', 'O')
        szoveg = szoveg.replace('Ó', 'O')
        // Only lowercase ä is mapped; for example "Győr Ä" becomes "Gyor Ä".
        szoveg = szoveg.replace('ä', 'a')
        return szoveg
    }

    /**
     * Spreads a total-amount discount over the eligible items in proportion to their line values.
     * Each item's termekar is lowered in place, and kedvezmenyszazalek may be raised. Returns the
     * total reduction actually applied.
     */
    fun osszegszerukedvezmeny(fizetgrid: List<termekgridtyp_alap>, osszegkedvezmeny: Double): Double {
        // Kap-e kedvezményt a tétel: menüből csak a menü főtétele
        fun kedvezmenyes(t: termekgridtyp_alap): Boolean {
            // Eligible means kapkedvez == 1 and either not part of a menu or the menu's head row,
            // so menu sub-items never take a share.
            return t.kapkedvez == 1 && (t.menu_id == null || (t.menu_id != null && t.menu_id == t.rendelesid))
        }

        var szamlavaltozas: Double
        var csokkentesszamlalo: Double
        var csokkentestotal: Double
        var osszeg_total: Double
        var utolsofizetostermek: Int
        szamlavaltozas = 0.0
        csokkentesszamlalo = 0.0
        csokkentestotal = 0.0
        osszeg_total = 0.0
        utolsofizetostermek = -1
        try {
            // First pass: sums the rounded line values of eligible items with a positive
            // termekarmod, and remembers the last such item. That item later absorbs the rounding
            // remainder.
            for ((j, t) in fizetgrid.withIndex()) {
                if (t.termekarmod > 0.0) {
                    if (kedvezmenyes(t)) {
                        utolsofizetostermek = j
                        // The line value termekarmod * termekdarab is rounded to App.alappenzkerek
                        // with away-from-zero midpoint rounding before it is added.
                        osszeg_total += hu.ixsavan.ixsavan.tableload.Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero)
                    }
                }
            }
            // Second pass: visits every eligible item, including those left out of osszeg_total.
            // Their share comes from their own termekarmod, so a zero price gives a zero share.
            for ((j, t) in fizetgrid.withIndex()) {
                if (kedvezmenyes(t)) {
                    val nagyobbvoltmintnulla = if (t.termekar > 0.0) true else false
                    if (j == utolsofizetostermek) {
                        // The last positive item gets whatever is left, so the shares add up
                        // exactly to osszegkedvezmeny. Example: discount 1000, item A 300 x2, item
                        // B 400 x1 (B last). A gets 600 and B gets 1000 - 600 = 400.
                        csokkentesszamlalo = osszegkedvezmeny - csokkentestotal
                        szamlavaltozas += csokkentesszamlalo
                    } else {
                        // Proportional share rounded to whole units (0 decimals). It is added to
                        // csokkentestotal so the remainder can be worked out.
                        csokkentesszamlalo = hu.ixsavan.ixsavan.tableload.Math.Round(t.termekarmod * osszegkedvezmeny * t.termekdarab / osszeg_total, 0)
                        csokkentestotal += csokkentesszamlalo
                        szamlavaltozas += csokkentesszamlalo
                    }
                    // Taken when the per-unit share is larger than the current termekar and the
                    // item carries a positive modositoosszeg. The share is then also recorded as a
                    // percentage in kedvezmenyszazalek.
                    if (((csokkentesszamlalo / t.termekdarab) > t.termekar) && (t.modositoosszeg > 0.0)) {
                        val teljestermekar = t.termekarmod * t.termekdarab
                        // Simplifies to share * 100 / line value. For example, a 150 share on a
                        // 100 line gives 150, which is capped to 100 below.
                        var arany = 100.0 - ((t.termekarmod * t.termekdarab - csokkentesszamlalo) * 100.0 / (t.termekarmod * t.termekdarab))
                        if (arany > 100.0) {
                            arany = 100.0
                        }
                        val ujkedvezmeny =
                            if (t.kedvezmenyszazalek == null) {
                                arany
                            } else {
                                // The existing percentage and the new one are added, but the sum
                                // never goes above 100.
                                if ((t.kedvezmenyszazalek!! + arany) <= 100)
                                    t.kedvezmenyszazalek!! + arany
                                else 100.0
                            }
                        t.kedvezmenyszazalek = ujkedvezmeny
                        csokkentesszamlalo = csokkentesszamlalo - (teljestermekar - t.termekarmod * t.termekdarab)
                        t.termekar = t.termekar - csokkentesszamlalo / t.termekdarab
                    } else {
                        t.termekar = t.termekar - csokkentesszamlalo / t.termekdarab
                    }
                    // An item that started above zero is clipped to 0. The overshoot is taken back
                    // out of the return value. Example: termekar 100, termekdarab 1, share 150
                    // leaves -50, so the result drops by 50 and termekar becomes 0.
                    if (nagyobbvoltmintnulla && t.termekar < 0) {
                        szamlavaltozas = szamlavaltozas + t.termekar * t.termekdarab
                        t.termekar = 0.0
                    }
                }
            }
        } catch (ex: Exception) {
            // On an exception, the items already processed stay changed and the partial total is
            // returned.
            hiba(ex.message + stacktrace(ex))
        }
        return szamlavaltozas
    }

    //Lokális azonosító szám lekérdezése és növelése
    fun ujkifizetesid(DB2: SQLiteDatabase = adatbazis.kapcsolat()): Long {
        // Loads the counters if they are missing or the last load did not finish.
        if (forgalommezok == null || voltforgalommezofeltolt == 0) {
            forgalommezofeltolt()
        }
        val fm = forgalommezok ?: throw IllegalStateException("ujkifizetesid: nincs forgalommezok")
        // Takes the larger of the in-memory counter and the table's current maximum, then adds
        // one. Example: counter 200000041 and table max 200000045 give 200000046. If maxid fails
        // it returns -1, and the counter alone decides.
        val id = maxOf(fm.kifizetesek, maxid("kifizetesek", DB2)) + 1
        // The new value is stored in szinkron first and then in memory, so the next call continues
        // from it. The default DB2 is looked up again on each call.
        DB2.execSQL("UPDATE szinkron SET kifizetesek = '$id'")
        fm.kifizetesek = id
        return id
    }

    // Olvasatlan üzenetek számának frissítése, olvasatlan fontos üzenet felugratása
    fun uzenetdarab() {
        try {
            val DB2 = adatbazis.kapcsolat()
            var fontosdarab = 0
            (adatbazis.ExecuteReader(
                DB2,
                "SELECT COUNT(*) AS osszesolvasatlan, IFNULL(SUM(IFNULL(fontos, 0)), 0) AS fontos FROM uzenet WHERE (user_cimzett_id = ? OR hely_cimzett_id = ?) AND olvasva = 0",
                userid, App.helyszin
            ) as Cursor).use { c ->
                if (c.moveToFirst()) {
                    olvasatlandarab = c.getInt(0)
                    fontosdarab = c.getInt(1)
                } else {
                    olvasatlandarab = 0
                }
            }
            // Stops when there is nothing important or a popup is already open. The count is
            // updated either way.
            if (fontosdarab == 0 || fontosnyitva) {
                return
            }

            var uzenet_id: Long = -1
            var uzenet = ""
            var targy = ""
            var felado = ""
            var datum = ""
            //A legrégebbi olvasatlan fontos üzenet automatikusan felugrik
            (adatbazis.ExecuteReader(
                DB2,
                "SELECT uzenet.uzenet_id AS uzenet_id, uzenet.targy AS targy, user.nev AS nev, uzenet.uzenet AS uzenet, uzenet.datum AS datum FROM uzenet JOIN user ON user_felado_id = userid WHERE fontos = 1 AND (user_cimzett_id = ? OR hely_cimzett_id = ?) AND olvasva = 0 ORDER BY datum LIMIT 1",
                userid, App.helyszin
            ) as Cursor).use { c ->
                if (c.moveToFirst()) {
                    uzenet_id = globals.ertekl(c, "uzenet_id")
                    uzenet = App.ekezetconvert(adatbazis.mezo(c, "uzenet"))
                    targy = App.ekezetconvert(adatbazis.mezo(c, "targy"))
                    felado = App.ekezetconvert(adatbazis.mezo(c, "nev"))
                    datum = adatbazis.mezo(c, "datum")
                }
            }
            // Still -1 when the second query returned no row, so no popup is shown.
            if (uzenet_id == -1L) {
                return
            }
            // A popup is shown only over the activity in FruitForm.elol. It is skipped for the
            // login screen and for an activity that is finishing.
            val ablak = FruitForm.elol ?: return
            if (ablak == App.loginscr || ablak.isFinishing) {
                return
            }
            // Set before the dialog is built, so calls arriving meanwhile return at the early
            // check above.
            globals.fontosnyitva = true
            val id = uzenet_id
            val m1 = fontosuzi(ablak, uzenet, felado, targy, datum) { v ->
                Thread(
                    Runnable {
                        if (v == 1) {
                            try {
                                // Marks the message read and moves syncfel along: 1 becomes 2, 3
                                // becomes 4, 2 and 4 stay, NULL stays NULL. Any other value
                                // becomes NULL, because the CASE has no ELSE.
                                adatbazis.ExecuteNonQuery(
                                    adatbazis.kapcsolat(),
                                    "UPDATE uzenet SET olvasva = 1, syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel IS NULL THEN NULL WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END WHERE uzenet_id = ?",
                                    id
                                )
                            } catch (ex: Exception) {
                                hiba(ex.message + stacktrace(ex))
                            }
                        }
                        // Always cleared. When v is not 1 the message stays unread, so the next
                        // uzenetdarab call shows it again.
                        globals.fontosnyitva = false
                        //Olvasás után újraszámol, és a következő fontos üzenetet is felugratja
                        if (v == 1) {
                            // After a confirmed read, the count is refreshed and the next oldest
                            // important message, if any, pops up.
                            uzenetdarab()
                        }
                    }, "uzenetolvasva"
                ).start()
            }
            ablak.runOnUiThread {
                // If the activity started finishing before this ran, the dialog is never shown, so
                // the flag is cleared here; otherwise no callback would ever clear it.
                if (ablak.isFinishing) {
                    globals.fontosnyitva = false
                    return@runOnUiThread
                }
                m1.ShowDialog()
            }
        } catch (ex: Exception) {
            // Any failure clears the flag so that later calls can show a popup again.
            globals.fontosnyitva = false
            hiba(ex.message + stacktrace(ex))
        }
    }

    fun maxid(tablanev: String, DB2: SQLiteDatabase = adatbazis.kapcsolat()): Long {
        try {
            var tablaid = ""
            // Maps a table name to its ID column. An unknown name leaves the column empty, the SQL
            // becomes invalid, and the failure is logged and returned as -1.
            when (tablanev) {
                "vip_sablon" -> tablaid = "vipsablonid"
                "uzenet" -> tablaid = "uzenet_id"
                "idoszakos_kedvezmeny" -> tablaid = "id_kedv_id"
                "kocka_meret" -> tablaid = "kockameretid"
                "tulajdonsag" -> tablaid = "tulajdonsagid"
                "szavak" -> tablaid = "szavakid"
                "kedvezmeny_kategoria" -> tablaid = "kedvezmenykategoriaid"
                "kedvezmeny" -> tablaid = "kedvezmenyid"
                "termek" -> tablaid = "termekid"
                "vip_szemely" -> tablaid = "szemelyid"
                "printer" -> tablaid = "printerid"
                "kategoria" -> tablaid = "kategoriaid"
                "menu" -> tablaid = "menu_id"
                "user" -> tablaid = "userid"
                "tulajdonsagcsoport" -> tablaid = "tulajdonsagcsoportid"
                "printer_sablon" -> tablaid = "printersablonid"
                "munkanap" -> tablaid = "munkanapid"
                "munkanap_arfolyam" -> tablaid = "munkanaparfolyamid"
                "vip_csoport" -> tablaid = "vipcsoportid"
                "termek_kiszereles" -> tablaid = "termekkiszerelesid"
                "jog_szintek" -> tablaid = "jogszintekid"
                "kifizetesek" -> tablaid = "kifizetesid"
                "printer_sablon_tarsitas" -> tablaid = "tarsitasid"
                "kiszereles" -> tablaid = "kiszerelesid"
                "modcsoport" -> tablaid = "modcsoportid"
                "modositok" -> tablaid = "modositoid"
                "modcsoport_modositok" -> tablaid = "modcsoportmodid"
                "hazhoz_honlap_penzparos" -> tablaid = "honlappenzparosid"
                "kiosk_kepek" -> tablaid = "kioskkepekid"
                "vip_kartya" -> tablaid = "vipkartyaid"
                "kocka_nezet" -> tablaid = "kockanezetid"
                "hazhoz_netpincer_penzparos" -> tablaid = "nppenzparosid"
                "hazhoz_netpincer" -> tablaid = "hazhoznetpincerid"
                "asztal" -> tablaid = "asztalid"
                "hazhoz_cimek" -> tablaid = "cimekid"
                "hazhoz_futar" -> tablaid = "futarid"
                "vip_ugyfel", "hazhoz_ugyfel" -> tablaid = "ugyfelid"
                "hazhoz_futardij" -> tablaid = "futardijid"
                else -> tablaid = ""
            }
            // This device's range is exclusive at both ends. For example, gepid 2 searches above
            // 100000000 and below 200000000. If the range has no rows, alapid itself is returned.
            val alapid = (App.gepid - 1L) * 100000000L
            val sqll = "SELECT IFNULL(max(" + tablaid + "), " + alapid + ") FROM " +
                    tablanev + " WHERE " + tablaid + " > " + alapid + " AND " + tablaid + " < " + App.gepid * 100000000L
            return adatbazis.ExecuteScalarLong(DB2, sqll)
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
            // -1 signals failure. ujkifizetesid's maxOf ignores it whenever its own counter is
            // higher.
            return -1
        }
    }

    //Kiemeli az értékét a mezőnek vagy visszaad 0-ra állítva
    fun ertekl(c: Cursor, mezo: String): Long {
        val ertek = adatbazis.mezo(c, mezo)
        return if (ertek == "") 0L else ertek.toDouble().toLong()
    }

    //A nyomtatandó szöveget soronként oszlopokra bontja és kinyomtatja
    fun prior_uzenetnyomtatas_feldolgoz(uzenet: String?) {
        if (uzenet == null) {
            return
        }

        try {
            var nyomtatasisor: MutableList<String>
            var oszlopok: MutableList<String>

            //Visszaállítás egy egyszerű pos_zaro_nyomtatas_type listába
            val simanyomtatas = mutableListOf<pos_zaro_nyomtatas_type>()
            for (element in uzenet.split('\n')) {
                // Columns are separated by runs of three spaces. Single spaces stay inside a
                // column, so "Total   1 200" gives "Total" and "1 200".
                nyomtatasisor = element.split("   ").toMutableList()
                for (i in 0..nyomtatasisor.size - 1) {
                    nyomtatasisor[i] = nyomtatasisor[i].trim()
                }

                // Longer runs produce empty pieces, which are dropped here. For example, six
                // spaces between A and B still give two columns.
                oszlopok = nyomtatasisor.filter { it != "" }.toMutableList()
                val ujsor = pos_zaro_nyomtatas_type()
                // A line with no text prints as one blank row. A single column is centred. With
                // two or more columns only the first two are kept, and the second is pushed to the
                // right edge.
                if (oszlopok.size == 0) {
                    ujsor.mezo1 = " "
                    ujsor.alignment = 'l'
                } else if (oszlopok.size == 1) {
                    ujsor.mezo1 = oszlopok[0]
                    ujsor.alignment = 'c'
                } else {
                    ujsor.mezo1 = oszlopok[0]
                    ujsor.mezo2 = oszlopok[1]
                    ujsor.alignment = 'l'
                }
                simanyomtatas.add(ujsor)
            }

            if (simanyomtatas.isNotEmpty()) {
                uzenetnyomtatas(simanyomtatas)
            }
        } catch (ex: Exception) {
            // Only the exception message is logged, without a stack trace.
            hiba(ex.message)
        }
    }

    // Egyszerű szöveges sorok nyomtatása a gép számlanyomtatójára.
    fun uzenetnyomtatas(simanyomtatas: MutableList<pos_zaro_nyomtatas_type>) {
        try {
            var DB2: SQLiteDatabase
            var kodlap: String
            var sima: String
            var kiemelt: String
            var vannyomtato: Boolean
            val printer = konyhanyomtato.printertype()
            DB2 = adatbazis.kapcsolat()

            vannyomtato = false
            (adatbazis.ExecuteReader(DB2, "SELECT * FROM printer_gep_szamla JOIN printer ON printer_gep_szamla.printer_id = printer.printerid WHERE printer_gep_szamla.gep_id = ?", App.gepid
            ) as Cursor).use { c ->
                if (c.moveToFirst()) {
                    vannyomtato = true
                    // Each numeric column is parsed as a double and then truncated. Missing or bad
                    // values fall back to 42 characters per line and 0 for the rest.
                    printer.karakterszam = adatbazis.mezo(c, "karakterszam").toDoubleOrNull()?.toInt() ?: 42
                    printer.eleje_sor_szam = adatbazis.mezo(c, "eleje_sor_szam")?.toDoubleOrNull()?.toInt() ?: 0
                    printer.vege_sor_szam = adatbazis.mezo(c, "vege_sor_szam")?.toDoubleOrNull()?.toInt() ?: 0
                    printer.tipus = adatbazis.mezo(c, "tipus").toDoubleOrNull()?.toInt() ?: 0
                    printer.margo = adatbazis.mezo(c, "margo").toDoubleOrNull()?.toInt() ?: 0
                    printer.printernev = adatbazis.mezo(c, "printernev")

                    // The ip column may carry a port after ':'. "host:9101" gives port 9101, while
                    // "host" or an unparsable port gives 9100.
                    val ip = adatbazis.mezo(c, "ip").split(':')
                    printer.ip = ip[0].trim()
                    printer.port = if (ip.size == 1) 9100 else ip[1].trim().toIntOrNull() ?: 9100
                }
            }
            if(!vannyomtato)
                return

            // Only printer types 2 and 4 are handled; any other type is logged through hiba and
            // skipped.
            if ((printer.tipus != 2) && (printer.tipus != 4)) {
                hiba("uzenetnyomtatas: a(z) " + App.ekezetconvert(printer.printernev) + " (tipus " + printer.tipus + ") nyomtatóra Androidról nem nyomtatható")
                return
            }

            // ESC/POS control sequences: code page selection, two print modes, left alignment and
            // a paper cut, inserted straight into the text stream.
            kodlap = "\u001Bt\u0012"
            kiemelt = "\u001B!\u0008"
            sima = "\u001B!\u0000"
            val leftalign = "\u001Ba\u0000"
            val vag = "\u001DV\u0001"

            val parama = StringBuilder(kodlap + leftalign)
            // Tracks the current print mode, so a mode switch is emitted only when the bold flag
            // changes between lines.
            var aktallapot = 0
            for (s in simanyomtatas) {
                //Header bold?
                if (s.bold == 1 && aktallapot == 0) {
                    aktallapot = 1
                    parama.append(kiemelt)
                } else if (s.bold == 0 && aktallapot == 1) {
                    aktallapot = 0
                    parama.append(sima)
                }
                val mezo1 = s.mezo1 ?: ""
                val mezo2 = s.mezo2 ?: ""
                //Két oszlop: a második a sor végére igazítva
                if (mezo1 != "" && mezo2 != "") {
                    parama.append(mezo1)
                    // Pads with karakterszam minus both lengths. For example, 42 characters with
                    // "Total" and "1 200" gives 32 spaces. If the two columns together are too
                    // long, no padding is added and they touch.
                    for (j in mezo1.length + mezo2.length..printer.karakterszam - 1) {
                        parama.append(' ')
                    }
                    parama.append(mezo2).append('\n')

                    //Középre igazítás
                } else if (s.alignment == 'c') {
                    // Pads with half the free width, using integer division. For example, a
                    // 10-character text on a 42-character line gets 16 spaces.
                    for (j in 0..(printer.karakterszam - mezo1.length) / 2 - 1) {
                        parama.append(' ')
                    }
                    parama.append(mezo1).append('\n')

                    //Jobbra igazítás
                } else if (s.alignment == 'r') {
                    // Pads with karakterszam minus the text length, so the text ends at the right
                    // edge. A text that is too long gets no padding.
                    for (j in mezo1.length..printer.karakterszam - 1) {
                        parama.append(' ')
                    }
                    parama.append(mezo1).append('\n')

                    //Balra igazítás
                } else {
                    parama.append(mezo1).append('\n')
                }
            }
            // Adds vege_sor_szam empty lines before the cut.
            for (i in 0..printer.vege_sor_szam - 1) {
                parama.append('\n')
            }
            parama.append(vag)

            konyhanyomtato.nyomtatas(
                priorcash.getcurrentwindow(),
                konyhanyomtato.stringtoprinterformat(parama.toString()),
                printer,
                1
            )
        } catch (ex: Exception) {
            hiba(ex.message + stacktrace(ex))
        }
    }

    fun hiba(str0: String?) {
        // Always goes to the Android log first, even if the database write below never happens.
        android.util.Log.e("IxsaVan", str0 ?: "null")
        try {
            var uzenet = str0 ?: ""

            // Ha még nem lehet menni az adatbázisba (nincs kész forgalommezok,
            // vagy éppen egy tranzakció folyik), a hibát várólistára tesszük.
            // Az errorlog beírás nem kerülhet bele egy folyó tranzakcióba,
            // ezért itt két lehetőség van: vagy azonnal megy az adatbázis, vagy nem.
            if (forgalommezok == null || adatbazis.kapcsolat().inTransaction()) {
                // The queue is shared across threads, so every access goes through its lock.
                synchronized(fuggohibak) {
                    // korlátozzuk, hogy a puffer ne nőjjön a végtelenségig
                    if (fuggohibak.size >= 1000) {
                        // At 1000 entries the oldest message is dropped to make room.
                        fuggohibak.removeAt(0)
                    }
                    fuggohibak.add(uzenet)
                }
                return
            }

            // Nem folyik tranzakció: az esetleg várakozó hibákat is beírjuk az aktuális elé.
            val irando = ArrayList<String>()
            // The queue is drained under the lock, but writing happens outside it. Queued messages
            // are written first, in arrival order, and the current one last.
            synchronized(fuggohibak) {
                irando.addAll(fuggohibak)
                fuggohibak.clear()
            }
            irando.add(uzenet)
            for (egy in irando) {
                hibair(egy)
            }
        } catch (e: Exception) {
            // If this step fails, the message is only in the Android log; it is not queued.
            android.util.Log.e("IxsaVan", "hiba() sikertelen: " + e.message)
        }
    }

    // Tranzakción kívül azonnal kiírja a felgyülemlett hibákat.
    fun fuggohibakiir() {
        try {
            if (forgalommezok == null) return
            val DB = adatbazis.kapcsolat()
            // SQLiteDatabase.inTransaction reports only the current thread's transaction, so the
            // flush waits until this thread is outside one.
            if (DB.inTransaction()) return

            val irando = ArrayList<String>()
            synchronized(fuggohibak) {
                irando.addAll(fuggohibak)
                fuggohibak.clear()
            }
            for (egy in irando) {
                hibair(egy)
            }
        } catch (e: Exception) {
            android.util.Log.e("IxsaVan", "" + e.message)
        }
    }

    /**
     * The monitor is the globals object, so concurrent writers get distinct errorlog IDs. It is
     * reentrant, so the nested call chain forgalommezofeltolt → fuggohibakiir → hibair on the same
     * thread does not block.
     */
    @Synchronized
    private fun hibair(uzenet: String) {
        val DB2 = adatbazis.kapcsolat()
        var uzenet = uzenet

        // nem folytatjuk amíg nincs betöltve
        val fm = forgalommezok ?: return

        try {
            var errorid: Long
            var sqll: String
            // When the device ID is not yet known, it is read from settings. The counters are
            // reloaded if the errorlog counter is still 0.
            if (App.gepid == -1L) {
                //kiderítjük a gépid-t, ha nem elérhető
                val gep = adatbazis.ExecuteScalar(DB2, "SELECT value FROM settings WHERE var = 'gepid'")
                if (gep != null && gep != "") {
                    App.gepid = gep.toLong()
                }
                if (fm.errorlog == 0L) {
                    globals.forgalommezofeltolt()
                }
            }

            //Szűrjük ki a szöveges mezőket....
            uzenet = uzenet.replace("'", "")
            uzenet = uzenet.replace("\"", "")
            try {
                // A duplicate or unique-constraint message triggers
                // App.szinkronszerv?.rendideellenorlokal(). Failures of that call are ignored.
                if (uzenet.contains("Duplicate") || uzenet.contains("UNIQUE constraint failed")) {
                    App.szinkronszerv?.rendideellenorlokal()
                }
            } catch (exxx: Exception) {
            }

            // Read again because forgalommezofeltolt above may have replaced the object.
            val fm2 = globals.forgalommezok ?: return
            // The counter is advanced in memory before the insert. If the insert fails on a
            // constraint, the handler below realigns it with the table.
            fm2.errorlog += 1
            errorid = fm2.errorlog
            if (errorid < 0) return

            // A message longer than 6000 characters keeps only its first and last 3000 characters.
            if (uzenet.length > 6000) {
                uzenet = uzenet.substring(0, 3000) + uzenet.substring(uzenet.length - 3000)
            }

            //A szinkron táblában csak akkor írjuk át a számot, ha sikeres a beszúrás
            sqll = "INSERT into errorlog (errorlog,  szoveg, ido, gepid) " +
                    "VALUES" +
                    " ( '" + errorid + "', ?, '" + curtime() + "', '" + App.gepid.toString() + "')"
            // szinkron is updated only after the insert succeeds.
            adatbazis.ExecuteNonQuery(DB2, sqll, uzenet)
            sqll = "UPDATE szinkron set errorlog = '" + errorid + "'"
            DB2.execSQL(sqll)
        } catch (con: SQLiteConstraintException) {
            android.util.Log.e("IxsaVan", con.message + " " + uzenet)
            try {
                val sqll = "SELECT max(errorlog) FROM errorlog where errorlog > " + (App.gepid - 1L) * 100000000L + " AND errorlog < " + (App.gepid * 100000000L).toString()
                val maxid = adatbazis.ExecuteScalarLong(DB2, sqll)
                val fm3 = globals.forgalommezok
                // The counter is only ever moved upward, never lowered.
                if (fm3 != null && maxid != 0L && maxid > fm3.errorlog) {
                    fm3.errorlog = maxid
                    DB2.execSQL("UPDATE szinkron SET errorlog = '" + maxid.toString() + "'")
                }
            } catch (ex2: Exception) {
                android.util.Log.e("IxsaVan", ex2.message + stacktrace(ex2))
            }
        } catch (ex: Exception) {
            android.util.Log.e("IxsaVan", ex.message + " " + uzenet)
        }
    }

    //Időpont ellenőrzés és visszaállítás ha szükséges
    fun lasttimecheck(DB2: SQLiteDatabase, ablak: Activity?): Int {
        try {
            var sikeresdatumellenorzes: Int
            //Ha nem hívható ellenőrző szerver kapcsolat és elcsúszik az időpont, akkor hibával leállítja a rendszert
            val beall = App.beallitasok ?: return 0
            var aktido = curtim()
            var mins: Double
            // Minutes since the last recorded use. A negative value means the clock now reads
            // earlier than that time.
            mins = (aktido.time - beall.lasttimeused().time) / 60000.0
            val serial = beall.ertek("serial")
            sikeresdatumellenorzes = 0

            // Ha az óra több mint 120 percet visszaugrott az utolsó működéshez képest,
            // a szerver idejével számolunk.
            if ((mins < -120) && !serial.contains("ACME") && !serial.contains("GLOBEX")) {
                try {
                    val url = URL(felhocim() + "app20/curtime.php")
                    val con = url.openConnection() as HttpURLConnection
                    con.connectTimeout = 5000
                    con.readTimeout = 5000
                    val firstextract = ByteArrayOutputStream()
                    var str = ""
                    try {
                        con.inputStream.use { inputStream -> inputStream.copyTo(firstextract) }
                        // The reply is decoded as ISO-8859-1, trimmed, and must match yyyy-MM-dd
                        // HH:mm:ss, or parsing throws.
                        str = String(firstextract.toByteArray(), Charsets.ISO_8859_1).trim()
                        if (str != "") {
                            val cal = Calendar.getInstance()
                            val d: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(str)
                            cal.time = d!!
                            // A fixed number of hours is added depending on App.alappenznem. Other
                            // currencies get no adjustment.
                            if (App.alappenznem == " AED") {
                                cal.add(Calendar.HOUR, 3)
                            } else {
                                if (App.alappenznem == " Ron") {
                                    cal.add(Calendar.HOUR, 1)
                                } else if (App.alappenznem == " Yen") {
                                    cal.add(Calendar.HOUR, 7)
                                }
                            }
                            hiba("lasttimecheck: a tablet órája hibás, a szerveridővel számolunk: $str")
                            sikeresdatumellenorzes = 1
                            aktido = cal.time
                        }
                    } finally {
                        con.disconnect()
                    }
                } catch (ex: Exception) {
                }
                //Ha a szerveridő nem volt elérhető, hibaüzenet
                if (sikeresdatumellenorzes == 0) {
                    App.uzenet(ablak, App.szava("Hibás a számtógép órájának beállítása! Próbálja meg beállítani az órát, vagy hívja supportunkat segítségül!"), null)
                    return -1
                }
            }
            //Új utolsó működési idő
            val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(aktido)
            val ertek = Base64Encode(s.trim())
            adatbazis.ExecuteNonQuery(DB2, "UPDATE settings SET value = ? WHERE var = 'lasttimeused'", ertek)
            beall.put("lasttimeused", ertek)

            //Ellenőrzés utolsó szinkronhoz képest
            mins = (aktido.time - beall.lasttimestatus().time) / 60000.0
            if (((mins < -100) || (mins > 17280)) && !serial.contains("ACME") && !serial.contains("GLOBEX")) {
                // The message depends on the serverip setting.
                if (beall.ertek("serverip") == "pos.example") {
                    App.uzenet(ablak, App.szava("A további működéshez a számítógép internet elérését biztosítania kell, az adatok szinkronizálása érdekében. Hívja supportunkat segítségért!"), null)
                } else {
                    App.uzenet(ablak, App.szava("A további működéshez a számítógép szerver kapcsolatát online állapotba kell hoznia, és a szerver internet elérését biztosítania kell az adatok szinkronizálás érdekében! Hívja supportunkat segítségért!"), null)
                }
                return -1
            }

            return 1
        } catch (e: Exception) {
            hiba(e.message + stacktrace(e))
            return 0
        }

    }

    fun onlinepenztargep(): Boolean {
        val b = App.beallitasok ?: return false
        // True only when a port is configured and penztartipus is one of the listed codes.
        if (b.ertek("vonalkodpenztarport") == "") return false
        when (b.ertek("penztartipus")) {
            "1", "2", "3", "4", "5", "6", "7", "9", "10", "11", "12", "13", "14", "15" -> return true
            else -> return false
        }
    }

    // Számformázás ezres tagolással
    fun szamformaz(szam0: Double): String {
        var ertek = szam0
        try {
            var tulally: String
            val vagtart: String
            var mellefixar: String
            val vagtartelotte: String
            var mellefixar2: String
            var utjelkell: Int

            // The sign is removed before formatting and added back at the end.
            if (ertek < 0) {
                ertek = Math.abs(ertek)
                utjelkell = 1
            } else {
                utjelkell = 0
            }
            // Rounds the exact binary value to 15 significant digits and drops trailing zeros, so
            // 0.1 prints as "0.1" and whole numbers have no fraction. NaN or infinity throw here,
            // and the catch returns the plain toString text.
            var szam = BigDecimal(ertek).round(MathContext(15)).stripTrailingZeros().toPlainString()
            if (szam.indexOf('.') == -1) {
                vagtartelotte = szam
                vagtart = ""
            } else {
                vagtartelotte = szam.substring(0, szam.indexOf('.'))
                vagtart = szam.substring(szam.indexOf('.') + 1)
            }
            mellefixar = ""
            mellefixar2 = ""
            tulally = ""
            for (i in 0 until vagtartelotte.length) {
                // Builds the integer part from the right and inserts a space after every third
                // digit. For example, 1234567.5 gives "1 234 567.5". A leading space, as for
                // 123456, is removed by the final trim.
                tulally = vagtartelotte.substring(vagtartelotte.length - 1 - i, vagtartelotte.length - i) + tulally
                if ((i + 1) % 3 == 0) {
                    tulally = " " + tulally
                }
            }
            if (vagtart != "") {
                mellefixar2 = ".$vagtart"
            }
            tulally = mellefixar + tulally + mellefixar2
            if (utjelkell == 1) {
                tulally = "-" + tulally.trim()
            }
            return tulally.trim()
        } catch (e: Exception) {
            return "" + szam0
        }

    }

    /**
     * One print line for uzenetnyomtatas. mezo1 and mezo2 are the left and right columns;
     * alignment 'c' or 'r' applies when only mezo1 is used. bold 1 switches the print mode.
     */
    class pos_zaro_nyomtatas_type {

        var bold: Int = 0
        var mezo1: String? = null
        var mezo2: String? = null
        var alignment: Char = 'l'

    }

}
