/*
 * Keeps a local Download/IxsaVan/vevo folder of video and image files in step with an md5 list on
 * an HTTP server. ellenoriz fetches the list, compares each entry with local files from fajlok
 * using cached md5 digests, downloads missing or differing files into a temp file, verifies them
 * and saves them with ment, which uses MediaStore from Android 10 and plain file copies below it.
 * indit runs that check every five minutes while vevokijelzo.aktiv() is true, and frissitmost runs
 * one at once; both go through egyellenorzes, which updates the Compose state fields. Permission
 * helpers and a downsampling image loader serve the display side.
 */
package hu.ixsavan.ixsavan

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Vevői videók / képek letöltése a szerverről.
 *
 *    - Lista:   …/updatevevo/AZONOSITO/KOD/fruitvevo.md5 (ha ott nincs: …/updatevevo/AZONOSITO/)
 *    - Fájl:    a lista mappájából
 *    - Fájlok:  Download/IxsaVan/vevo/
 *
 * Az AZONOSITO/KOD a beallitasok "adatbazis" mezőjéből jön.
 */
object vevovideo {

    /** Nem titkosított, mindenkinek látható mappa. */
    const val MAPPA = "Download/IxsaVan/vevo"
    /**
     * The trailing slash matters: fajlok filters on RELATIVE_PATH by exact equality and ment
     * writes this same value, so both must stay identical for saved files to be listed again.
     */
    private const val RELATIV = "Download/IxsaVan/vevo/"

    /**
     * Compose-observable state that only egyellenorzes writes: time text of the last check, its
     * result message, and whether a check is running; frissitmost reads fut to skip starting
     * another check.
     */
    var utolsoellenorzes by mutableStateOf("")
    var utolsoeredmeny by mutableStateOf("")
    var fut by mutableStateOf(false)

    fun videoe(nev: String): Boolean {
        val n = nev.lowercase()
        return n.endsWith("") || n.endsWith("") || n.endsWith(".mkv") || n.endsWith("") || n.endsWith("")
    }

    /**
     * Matching uses only the lowercased extension, so "Kep.JPG" counts as an image; file content
     * is not inspected.
     */
    fun kepe(nev: String): Boolean {
        val n = nev.lowercase()
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
    }

    /** Android 10 alatt a fájlok közvetlenül ebben a mappában vannak. */
    @Suppress("DEPRECATION")
    private fun regimappa(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "IxsaVan/vevo")

    /** Letöltési mappa (Downloads/IxsaVan/vevo) olvasási joga szükséges. */
    private fun engedelyek(): Array<String> = when {
        // From API 33 the two media read permissions are needed, from API 29 generic read access,
        // and below that write access, since there ment copies straight into regimappa().
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else ->
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * True only when every permission returned by engedelyek() is granted.
     */
    fun vanengedely(ctx: Context): Boolean =
        engedelyek().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Once set, engedelykeres never asks again in this process, even after a denial; later calls
     * return early.
     */
    private var engedelykerve = false
    fun engedelykeres(activity: Activity) {
        if (engedelykerve || vanengedely(activity)) return
        engedelykerve = true
        try { activity.requestPermissions(engedelyek(), 7351) }
        catch (e: Exception) { globals.hiba("${e.message}${globals.stacktrace(e)}") }
    }

    // ========================================================================
    //  Letöltött fájlok listázása
    // ========================================================================

    class vevofajl(val nev: String, val meret: Long, val modositva: Long, val uri: Uri)

    /** Letöltött videók és képek a helyi mappából, név szerint rendezve. */
    fun fajlok(): List<vevofajl> {
        /**
         * Below Android 10 the folder is listed directly; lastModified is divided by 1000 so it is
         * in seconds like MediaStore DATE_MODIFIED, keeping the md5 cache comparison consistent
         * across both paths.
         */
        val ki = ArrayList<vevofajl>()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                regimappa().listFiles()?.filter { it.isFile }?.forEach {
                    ki.add(vevofajl(it.name, it.length(), it.lastModified() / 1000, Uri.fromFile(it)))
                }
            } else {
                // The exact RELATIVE_PATH filter returns only files directly in the folder, not in
                // subfolders; getString/getLong indexes 0 to 3 follow the projection order.
                val tabla = MediaStore.Files.getContentUri("external")
                App.context.contentResolver.query(tabla,
                    arrayOf(MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED),
                    "${MediaStore.Files.FileColumns.RELATIVE_PATH} = ?",
                    arrayOf(RELATIV), null)?.use { c ->
                    while (c.moveToNext()) {
                        // Rows without a display name are skipped.
                        val nev = c.getString(1) ?: continue
                        ki.add(vevofajl(nev, c.getLong(2), c.getLong(3),
                            ContentUris.withAppendedId(tabla, c.getLong(0))))
                    }
                }
            }
        } catch (e: Exception) { globals.hiba("${e.message}${globals.stacktrace(e)}") }
        /**
         * On an exception the files collected so far are still returned, possibly none, sorted
         * case-insensitively by name.
         */
        return ki.sortedBy { it.nev.lowercase() }
    }

    /**
     * Maps lowercased file name to (size, modification seconds, hex digest); an entry is reused
     * only while both size and time still match.
     */
    private val md5gyorsitotar = HashMap<String, Triple<Long, Long, String>>()

    /** A mentett fájl ellenőrzőösszege (méret + dátum alapján gyorsítótárazva). */
    private fun md5(f: vevofajl): String {
        // Example: "Promo.MKV" cached at 1000 bytes; if it now reports 1200 bytes the cached
        // digest is ignored, recomputed and stored over the old entry.
        val kulcs = f.nev.lowercase()
        md5gyorsitotar[kulcs]?.let {
            if (it.first == f.meret && it.second == f.modositva) return it.third
        }
        val d = java.security.MessageDigest.getInstance("MD5")
        // Reads in 64 KiB chunks; the loop stops when read returns 0 or -1.
        App.context.contentResolver.openInputStream(f.uri)?.use { be ->
            val p = ByteArray(65536); var n: Int
            while (be.read(p).also { n = it } > 0) d.update(p, 0, n)
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a", so the 32-character
        // result compares directly with the lowercased digest from the list.
        val eredmeny = d.digest().joinToString("") { "%02x".format(it) }
        md5gyorsitotar[kulcs] = Triple(f.meret, f.modositva, eredmeny)
        return eredmeny
    }

    /**
     * Uncached counterpart of md5 for a plain File, used to verify the downloaded temp file before
     * it is saved.
     */
    private fun md5fajl(f: File): String {
        val d = java.security.MessageDigest.getInstance("MD5")
        f.inputStream().use { be ->
            val p = ByteArray(65536); var n: Int
            while (be.read(p).also { n = it } > 0) d.update(p, 0, n)
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /** A letöltött fájl mentése Download/IxsaVan/vevo-ba a megadott néven. */
    private fun ment(nev: String, tmp: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = App.context.contentResolver
            // Meglévő fájlt előbb felülírni próbálunk; ha az nem megy, töröljük
            // és újként hozzuk létre.
            val meglevo = fajlok().firstOrNull { it.nev.equals(nev, ignoreCase = true) }
            // If overwriting the existing entry throws, it is deleted and the code falls through
            // to create a new one; if deleting also fails, a localized exception is thrown.
            if (meglevo != null) {
                try {
                    cr.openOutputStream(meglevo.uri, "")?.use { out ->
                        tmp.inputStream().use { it.copyTo(out) }
                    }
                    return
                } catch (e: Exception) {
                    try { cr.delete(meglevo.uri, null, null) }
                    catch (e2: Exception) { throw Exception("$nev: ${App.szava("a meglévő fájl nem írható felül")}") }
                }
            }
            // IS_PENDING = 1 keeps the new entry hidden from other apps while it is written; it is
            // cleared to 0 only after the copy.
            val ertekek = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, nev)
                put(MediaStore.Downloads.RELATIVE_PATH, RELATIV)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ertekek)
                ?: throw Exception("$nev: ${App.szava("A fájl nem hozható létre")}")
            cr.openOutputStream(uri)?.use { out -> tmp.inputStream().use { it.copyTo(out) } }
            // Clearing first makes the update change only IS_PENDING and not name or path again.
            ertekek.clear()
            ertekek.put(MediaStore.Downloads.IS_PENDING, 0)
            cr.update(uri, ertekek, null, null)
        } else {
            // Below Android 10 the folder is created if missing and a same-named file is replaced.
            val dir = regimappa()
            if (!dir.exists()) dir.mkdirs()
            tmp.copyTo(File(dir, nev), overwrite = true)
        }
    }

    // ========================================================================
    //  Ellenőrzés / letöltés (háttérben)
    // ========================================================================

    private fun adatbazisazonositok(): Pair<String, String>? {
        // Returns null without settings. The value must split on '_' into exactly three parts with
        // the last two integers: "abc_12_3" gives ("12", "3"), while "abc_12" or "abc_x_3" give
        // null. The pair becomes two URL path segments in ellenoriz.
        val b = App.beallitasok ?: return null
        val t = if (b.ertek("serverip") == "pos.example") "adatbazis" else "mydb"
        val d = b.ertek(t).split('_')
        if (d.size != 3 || d[1].toIntOrNull() == null || d[2].toIntOrNull() == null) return null
        return d[1] to d[2]
    }

    /**
     * Each connection gets 15 s connect and 60 s read timeouts plus a Basic Authorization header;
     * callers must disconnect it.
     */
    private fun kapcsolat(url: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            // Basic hitelesítés ISO-8859-1 kódolású adatokkal
            val fejlec = "USER:PASSWORD"
                .toByteArray(Charsets.ISO_8859_1)
            setRequestProperty("Authorization",
                "Basic " + android.util.Base64.encodeToString(fejlec, android.util.Base64.NO_WRAP))
        }

    /**
     * A non-200 response yields null and network exceptions propagate; the connection is
     * disconnected in every case.
     */
    private fun szoveg(url: String): String? {
        val k = kapcsolat(url)
        try {
            if (k.responseCode != 200) return null
            return k.inputStream.use { String(it.readBytes(), Charsets.ISO_8859_1) }
        } finally { k.disconnect() }
    }

    /** A szerver listája alapján letölti a hiányzó vagy eltérő fájlokat; az eredmény szövegesen. */
    fun ellenoriz(): String {
        try {
            val az = adatbazisazonositok() ?: return App.szava("Nincs adatbázis-azonosító")
            var alap = "https://download.pelda.example/updatevevo/${az.first}/${az.second}/"
            var lista: String? = null
            // Errors on the first URL are swallowed so the fallback to the identifier folder is
            // still tried; errors there reach the outer catch.
            try { lista = szoveg(alap + "fruitvevo.md5") } catch (e: Exception) { }
            // ha a kód mappájában nincs lista, az azonosító mappáját nézzük
            if (lista.isNullOrBlank()) {
                alap = "https://download.pelda.example/updatevevo/${az.first}/"
                lista = szoveg(alap + "fruitvevo.md5")
            }
            if (lista.isNullOrBlank()) return App.szava("Nincs videó a szerveren")
            val helyi = fajlok()
            var letoltve = 0
            var hiba = 0
            // Each usable line must split on single spaces into exactly "digest name"; '*' is
            // removed from the name. Names with slashes or backslashes and the list file itself
            // are skipped, so nothing is written outside the folder.
            for (sor in lista.split(*charArrayOf())) {
                val d = sor.trim().split(' ')
                if (d.size != 2) continue
                val md = d[0].trim().lowercase()
                val nev = d[1].replace("*", "").trim()
                if (nev == "" || nev.contains('/') || nev.contains('\\')
                    || nev.equals("fruitvevo.md5", ignoreCase = true)) continue
                val meglevo = helyi.firstOrNull { it.nev.equals(nev, ignoreCase = true) }
                if (meglevo != null) {
                    // If hashing the local file throws, the empty string cannot match a listed
                    // digest, so the file is downloaded again.
                    val s = try { md5(meglevo) } catch (e: Exception) { "" }
                    if (s == md) continue
                }
                var ok = false
                var proba = 1
                // legfeljebb háromszor próbáljuk letölteni
                while (proba < 4) {
                    val tmp = File(App.context.cacheDir, "vevo_letoltes.tmp")
                    try {
                        val k = kapcsolat(alap + Uri.encode(nev))
                        try {
                            if (k.responseCode != 200) throw Exception("HTTP ${k.responseCode}")
                            k.inputStream.use { be -> FileOutputStream(tmp).use { be.copyTo(it) } }
                        } finally { k.disconnect() }
                        if (md5fajl(tmp) == md) {
                            ment(nev, tmp)
                            // The entry is dropped because the saved file has a new size or time;
                            // the next md5 call recomputes it.
                            md5gyorsitotar.remove(nev.lowercase())
                            ok = true
                            break
                        }
                    } catch (e: Exception) {
                        globals.hiba("vevovideo $nev: ${e.message}")
                    } finally { tmp.delete() }
                    proba++
                }
                // Each list entry counts once; failures take precedence over downloads in the
                // returned message.
                if (ok) letoltve++ else hiba++
            }
            // vevokijelzo.mediafrissit is called only when at least one file was saved.
            if (letoltve > 0) vevokijelzo.mediafrissit()
            return if (hiba > 0) "${App.szava("Sikertelen letöltés:")} $hiba"
            else if (letoltve > 0) "${App.szava("Letöltve:")} $letoltve"
            else App.szava("Rendben, nincs változás")
        } catch (e: Exception) {
            globals.hiba("${e.message}${globals.stacktrace(e)}")
            return "${App.szava("Hiba:")} ${e.message ?: e.toString()}"
        }
    }

    private fun egyellenorzes() {
        fut = true
        val e = ellenoriz()
        utolsoellenorzes = SimpleDateFormat("", Locale.US).format(Date())
        utolsoeredmeny = e
        fut = false
    }

    /**
     * Volatile so the reset in the thread's finally is seen by later indit calls, which return
     * while a thread is recorded.
     */
    @Volatile private var szal: Thread? = null

    /** Háttérszál: amíg a vevőkijelző aktív, ötpercenként ellenőriz. */
    fun indit(ctx: Context) {
        if (szal != null) return
        val t = Thread {
            try {
                // aktiv() is checked before each round, so if it is false at start the thread ends
                // without checking; 300000 ms is five minutes between rounds, and an interrupt
                // ends the loop quietly.
                while (vevokijelzo.aktiv()) {
                    egyellenorzes()
                    Thread.sleep(300000L)
                }
            } catch (e: InterruptedException) {
            } catch (ex: Exception) { globals.hiba("${ex.message}${globals.stacktrace(ex)}") }
            finally { szal = null }
        }
        t.isDaemon = true
        t.name = "vevovideo"
        szal = t
        t.start()
    }

    /** Azonnali ellenőrzés külön szálon. */
    fun frissitmost() {
        // Returns without starting a thread when a check is already marked running.
        if (fut) return
        Thread { try { egyellenorzes() } catch (e: Exception) { globals.hiba("${e.message}${globals.stacktrace(e)}") } }.start()
    }

    /**
     * Kép betöltése URI-ból Compose-kompatibilis képként, a képkocka méretére
     * (max) kicsinyítve.
     */
    fun kepbetolt(uri: Uri, max: Int): ImageBitmap? = try {
        val cr = App.context.contentResolver
        // A bounds-only pass reads the dimensions; the sample size doubles until both fit within
        // max. Example: 4000x3000 with max 1000 goes 1, 2, 4 and decodes at 1000x750. Returns null
        // if a stream cannot be opened, decoding fails or an exception is passed to globals.hiba.
        val opt = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opt) }
        var minta = 1
        while ((opt.outWidth / minta) > max || (opt.outHeight / minta) > max) minta *= 2
        val opt2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = minta }
        cr.openInputStream(uri)?.use {
            android.graphics.BitmapFactory.decodeStream(it, null, opt2)?.asImageBitmap()
        }
    } catch (e: Exception) { globals.hiba("${e.message}${globals.stacktrace(e)}"); null }

}
