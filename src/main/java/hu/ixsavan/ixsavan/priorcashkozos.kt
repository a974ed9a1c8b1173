/*
 * Talks to a cash register driver over HTTP, and adds error texts, repeat-suppressed alerts and
 * daily log files around it. kuldes picks the address from the argument or the vonalkodpenztarport
 * setting and posts through kuldes1. If a local driver refuses the connection, kuldes restarts it
 * through aeeszerver and retries once. Every request, response and failure goes to the caller's
 * naplo callback. hibaszoveg and kivetelszoveg turn an error code or a thrown exception into user
 * text, and hibajelzes shows that text. naplo appends to per-folder daily files, which
 * naplofajlok, naplofajlnev and naplomentes list, label and copy to Downloads.
 */
package hu.ixsavan.ixsavan

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.xml.sax.SAXException

/**
 * The only mutable state is the last-alert pair, which hibajelzes guards by locking on this
 * object.
 */
object priorcashkozos {

    /**
     * Field separator in log lines, for example "==>", TAB, the time, TAB, then the body.
     */
    const val tab = "\t"

    /**
     * Built-in text for each error code; hibaszoveg looks here first and uses priorcash.hibalista
     * only for codes not listed.
     */
    private val hibakodok: Map<String, String> = mapOf(
        "F002" to "Nincs bejelentkezett pénztáros",
        "F003" to "Hibás mennyiség",
        "F005" to "Hibás ár",
        "F014" to "Hibás jelszó",
        "F015" to "Hibás adat",
        "F016" to "A napi jelentés nincs törölve",
        "F017" to "A pénztárgép eladás közben van",
        "F018" to "A fiókban lévő összeg túl nagy",
        "F021" to "Érvénytelen eladási ár",
        "F022" to "Hibás ár",
        "F024" to "Érvénytelen áfakulcs",
        "F027" to "Nem található áfakulcs",
        "F028" to "A részösszeg túl nagy",
        "F030" to "Nincs nyitott adóügyi nap",
        "F035" to "Elérte a napi összeghatárt, napzárás szükséges",
        "F038" to "24 óránál régebben volt napzárás, napzárás szükséges",
        "F042" to "Alacsony akkumulátor, csatlakoztassa a töltőt",
        "F045" to "Nincs elég készpénz a fiókban",
        "F047" to "A pénztárgép blokkolva van",
        "F079" to "Az SD kártya megtelt",
        "F081" to "A nyugta nem található",
        "F082" to "A nyugta már sztornózva van",
        "F083" to "Az AEE fel van függesztve",
        "F090" to "Már van nyitott nem adóügyi bizonylat a pénztárgépen",
        "F091" to "Nincs nyitott nem adóügyi bizonylat",
        "F092" to "Már van nyitott nyugta a pénztárgépen",
        "F093" to "Nincs nyitott nyugta",
        "F094" to "Hibás dátum / idő a pénztárgépen",
        "F095" to "Az AEE foglalt",
        "F097" to "Nincs csatlakoztatva USB tároló",
        "F106" to "A pénztárgép blokkolva van",
        "F107" to "Az AEE blokkolva van",
        "F224" to "Papírszalag hiba",
        "F227" to "Nyomtató csatlakozási hiba",
        "F230" to "A pénztárgép leállt",
        "F233" to "Nyomtató vágó hiba",
        "F235" to "A nyomtató túlmelegedett",
        "F996" to "Nem adóügyi nyomtató hiba",
        "F999" to "Ismeretlen hiba"
    )

    /**
     * The last shown alert text and its time in epoch milliseconds; they are only touched inside
     * the synchronized block of hibajelzes.
     */
    private var utolsojelzes = ""
    private var utolsojelzesido = 0L

    /**
     * Returns the raw response body. Only a ConnectException to an address for which helyidriver
     * is true takes the restart path; other exceptions, and a failed restart, reach the caller.
     * The retry is made once, so a second ConnectException escapes as it is.
     */
    fun kuldes(
        vegpont: String,
        str: String,
        timeout: Int,
        cim: String? = null,
        naplo: (String) -> Unit        // naplozo fuggveny
    ): String {
        // An explicit cim wins over the setting; with neither, port is the empty string.
        val port = cim ?: App.beallitasok?.ertek("vonalkodpenztarport") ?: ""
        try {
            return kuldes1(vegpont, str, timeout, port, naplo)
        } catch (ex: ConnectException) {
            // helyi driver eseten ujrainditas, majd ujraproba
            if (!helyidriver(port)) throw ex
            naplo("===" + tab + globals.curtime() + tab + "AEE Driver újraindítás")
            if (!aeeszerver.ujraindit(App.context)) {
                naplo("===" + tab + globals.curtime() + tab + "AEE Driver újraindítás sikertelen")
                throw ex
            }
            return kuldes1(vegpont, str, timeout, port, naplo)
        }
    }

    fun helyidriver(port: String): Boolean {
        return (port.startsWith("127.0.0.1") || port.startsWith("localhost")) && aeeszerver.bekapcsolva(App.context)
    }

    /**
     * Posts one request and reads the whole reply as UTF-8; the connect and read timeouts both use
     * timeout in milliseconds. Any exception is logged with "===" and rethrown, and finally
     * disconnects in every case.
     */
    private fun kuldes1(vegpont: String, str: String, timeout: Int, port: String, naplo: (String) -> Unit): String {

        val url = "http://$port/$vegpont"
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("UrlEncoded", "1")
            conn.setRequestProperty("Connection", "close")

            // Only the logged copy shows tab, LF and CR as [TAB], [LF] and [CR], so one request
            // stays on one log line; the body that is sent is not changed.
            naplo("==>" + tab + globals.curtime() + tab + str.replace(tab, "[TAB]").replace("\n", "[LF]").replace("\r", "[CR]"))

            // a helyi driver kisbetus command= mezot kap
            val beepitett = helyidriver(port)
            // For example "Command=X" becomes "command=X"; substring(8) drops exactly the eight
            // characters of "Command=".
            val torzs = if (beepitett && str.startsWith("Command=")) "command=" + str.substring(8) else str

            conn.outputStream.use { os -> os.write(torzs.toByteArray()) }
            // varakozas a valasz olvasasa elott (priorcashwait, ms)
            val valszunet = App.beallitasok?.ertek("priorcashwait")?.trim()?.toIntOrNull() ?: 0
            // A missing, blank or non-numeric setting gives 0, so there is no wait.
            if (valszunet > 0) Thread.sleep(valszunet.toLong())
            // Reading inputStream completes the exchange and throws on an HTTP error status; a 404
            // arrives as FileNotFoundException, which kivetelszoveg reports as an unknown command.
            val content = conn.inputStream.use { its -> its.readBytes().toString(Charsets.UTF_8) }

            naplo("<==" + tab + globals.curtime() + tab + content)
            return content
        }
        catch (ex: Exception) {
            naplo("===" + tab + globals.curtime() + tab + ex.toString())
            throw ex
        }
        finally {
            conn.disconnect()
        }
    }

    // a tranzakcioszam (datummal) rogzitese a rendeleshez tartozo, meg tranzakcioszam nelkuli helyi szamlanal
    fun vipkiegyenlitesprior(DB2: SQLiteDatabase, asztalrendeles_id: Long, szamlaosszeg: Double, transzam: String) {
        // An empty transzam does nothing. At most one row is updated: the first local invoice of
        // the order whose total is within 1 of szamlaosszeg and that has no transaction number
        // yet. Exceptions are logged through globals.hiba and not rethrown.
        try {
            if (transzam == "") return
            // syncfel changes 1 to 2 and 3 to 4, and keeps 2, 4 and NULL; the CASE has no ELSE, so
            // any other value becomes NULL. The stored value is transzam, then "|", then today's
            // date as yyyyMMdd, the form that priortranbont splits.
            val n = adatbazis.ExecuteNonQuery(DB2, "UPDATE rendeles_szamlak SET syncfel = CASE " +
                    "WHEN syncfel = 2 THEN 2 " +
                    "WHEN syncfel IS NULL THEN NULL " +
                    "WHEN syncfel = 1 THEN 2 " +
                    "WHEN syncfel = 3 THEN 4 " +
                    "WHEN syncfel = 4 THEN 4 " +
                    "END, " +
                    "prior_tranzakcioszam = ? " +
                    "WHERE rowid = (SELECT rowid FROM rendeles_szamlak WHERE sz_asztal_rendeles_id = ? AND ABS(szamla_vegosszeg - ?) < 1 AND IFNULL(prior_tranzakcioszam, '') = '' LIMIT 1)",
                transzam + "|" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()),
                asztalrendeles_id, szamlaosszeg)
            // n is the number of rows changed; 0 means no matching invoice, and that is only
            // logged.
            if (n == 0) {
                globals.hiba(
                    "vipkiegyenlitesprior: nincs helyi számla ($asztalrendeles_id, $transzam)"
                )
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    // a "tranzakcioszam|yyyyMMdd" alak szetbontasa; ervenytelen datumnal a megadott datum marad
    fun priortranbont(priortran: String, datum: String): Pair<String, String> {
        // For "A12|" followed by an eight-character date, it returns "A12" and that date. For
        // "A12|x" the part after the bar is not 8 characters long, so datum is kept. Without a bar
        // it returns the whole string and datum.
        val p = priortran.indexOf('|')
        if (p == -1) return Pair(priortran, datum)
        val datum8 = priortran.substring(p + 1).trim()
        return Pair(priortran.substring(0, p), if (datum8.length == 8) datum8 else datum)
    }

    // a hibakod szovege; a hibaadatot csak akkor mutatja, ha az nem egyezik a szoveggel
    fun hibaszoveg(result: priorvalasz?): String {
        // A null result, or a blank or missing errorCode, gives the fixed unintelligible-answer
        // text.
        val kod = result?.errorCode?.trim() ?: ""
        if (kod == "") return App.szava("Érthetetlen válasz a pénztárgéptől")
        // priorcash.initialize is called while hibalista is empty, before the fallback lookup.
        if (priorcash.hibalista.isEmpty()) priorcash.initialize()
        val szoveg = hibakodok[kod]?.let { App.szava(it) } ?: priorcash.hibalista[kod] ?: ""
        val adat = result?.data?.trim()?.take(200) ?: ""
        var ki = kod
        if (szoveg != "") ki += " - $szoveg"
        // For code F045 with data "xyz" the result is "F045 - <text> (xyz)". If the data equals
        // the text, ignoring case, the bracket is left out. An unknown code with no data gives
        // just the code. Data is cut to 200 characters.
        if (adat != "" && !adat.equals(szoveg, true)) ki += " ($adat)"
        return ki
    }

    // a prior hivas kivetelebol olvashato hibaszoveg
    fun kivetelszoveg(ex: Throwable?): String {
        if (ex == null) return ""
        val cim = App.beallitasok?.ertek("vonalkodpenztarport") ?: ""
        // Branch order matters: ConnectException, SocketTimeoutException, UnknownHostException,
        // NoRouteToHostException and FileNotFoundException are all IOExceptions, so with a blank
        // address each of them reports the missing address instead.
        return when {
            cim.trim() == "" && ex is IOException -> App.szava("Nincs beállítva a pénztárgép címe")
            ex is ConnectException -> App.szava("A pénztárgép driver nem érhető el") + " ($cim)"
            ex is SocketTimeoutException -> App.szava("A pénztárgép nem válaszolt időben") + " ($cim)"
            ex is UnknownHostException || ex is NoRouteToHostException -> App.szava("A pénztárgép címe nem érhető el") + " ($cim)"
            ex is FileNotFoundException -> App.szava("A pénztárgép driver nem ismeri a parancsot")
            ex is SAXException -> App.szava("Érthetetlen válasz a pénztárgéptől")
            else -> ex.message ?: ex.toString()
        }
    }

    // hibauzenet megjelenitese; azonos uzenet 5 mp-en beluli ismetleset elnyomja
    fun hibajelzes(szoveg: String) {
        try {
            synchronized(this) {
                val most = System.currentTimeMillis()
                // A suppressed repeat does not refresh the time, so the window counts from the
                // last text actually shown. The same text at 0, 3000 and 6000 ms is shown at 0 and
                // 6000; a different text is shown at once.
                if (szoveg == utolsojelzes && most - utolsojelzesido < 5000) return
                utolsojelzes = szoveg
                utolsojelzesido = most
            }
            // App.uzenet is called outside the lock.
            App.uzenet(priorcash.getcurrentwindow(), szoveg, null)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun naplotipusok(): List<Pair<String, String>> {
        // Each pair is a folder name and its label; only folders that hold at least one log file
        // accepted by naplofajlok are offered.
        val lista = listOf(
            Pair("eprlogs", App.szava("Pénztárgép napló") + " (Prior Cash 10.0)"),
            Pair("prlogs", App.szava("Pénztárgép napló") + " (Prior Cash)"),
            Pair("aee/log", App.szava("AEE driver napló")))
        return lista.filter { naplofajlok(it.first).isNotEmpty() }
    }

    // a mappa nem ures naplofajljai (*.txt, aeedriver.log*), modositasi ido szerint csokkenoen
    fun naplofajlok(mappa: String): List<File> {
        // listFiles returns null when the folder is missing or cannot be read, and that gives an
        // empty list.
        val files = File(App.context.filesDir, mappa).listFiles() ?: return emptyList()
        return files.filter { it.isFile && it.length() > 0 &&
                (it.name.endsWith(".txt") || it.name.startsWith("aeedriver.log")) }
            .sortedByDescending { it.lastModified() }
    }

    // a fajlvalaszto nezet soranak szovege: datum (vagy fajlnev es modositasi ido) + meret
    fun naplofajlnev(f: File): String {
        // The size rounds up to whole KB with a minimum of 1: 1 byte and 1024 bytes both show 1
        // KB, and 1025 bytes shows 2 KB.
        val meret = "  (${maxOf(1, (f.length() + 1023) / 1024)} KB)"
        val n = f.name.removeSuffix(".txt")
        // An eight-digit base name, as naplo writes it, is shown as yyyy.MM.dd; any other name
        // gets its modification time instead.
        if (n.length == 8 && n.all { it.isDigit() }) {
            return "${n.substring(0, 4)}.${n.substring(4, 6)}.${n.substring(6)}$meret"
        }
        val nev = f.name + "  " + SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(Date(f.lastModified()))
        return nev + meret
    }

    // a naplofajl masolasa a Letoltesek mappaba; a mentett fajl helyet adja vissza
    fun naplomentes(mappa: String, f: File): String {
        // From API 29 the copy goes through MediaStore into the shared Downloads collection and
        // the return value is a relative display path. Below that it goes into the app's external
        // Downloads folder, overwriting a file of the same name, and the absolute path is
        // returned.
        val elotag = when (mappa) {
            "prlogs" -> "prlog_"
            "eprlogs" -> "eprlog_"
            else -> ""
        }
        // The prefix keeps same-named daily files from different folders apart; ".txt" is added
        // when absent, e.g. aeedriver.log becomes ixsavan_aeedriver.log.txt.
        val nev = "ixsavan_" + elotag + f.name + if (f.name.endsWith(".txt")) "" else ".txt"
        val ctx = App.context
        if (Build.VERSION.SDK_INT >= 29) {
            val ertekek = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nev)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // insert returns null when no entry can be created, and that is turned into an
            // exception.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ertekek)
                ?: throw Exception(App.szava("A fájl nem hozható létre"))
            // openOutputStream may return null, and use accepts a null receiver, so the null check
            // is done inside the block.
            ctx.contentResolver.openOutputStream(uri).use { os -> if (os == null) throw Exception(App.szava("A fájl nem hozható létre"))
                f.inputStream().use { it.copyTo(os) } }
            return Environment.DIRECTORY_DOWNLOADS + "/" + nev
        }
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw Exception(App.szava("A fájl nem hozható létre"))
        val cel = File(dir, nev)
        f.copyTo(cel, overwrite = true)
        return cel.absolutePath
    }

    /**
     * Appends one line ending in CRLF to <folder>/yyyyMMdd.txt, dated in the device's default time
     * zone, so each day gets its own file for naplofajlok to list. Exceptions go to globals.hiba
     * and are not rethrown.
     */
    fun naplo(mappa: String, uzenet: String) {
        try {
            val logdir = File(App.context.filesDir, mappa)
            if (!logdir.exists()) {
                logdir.mkdirs()
            }
            val filename = File(logdir, SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".txt")
            filename.appendText(uzenet + "\r\n")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
