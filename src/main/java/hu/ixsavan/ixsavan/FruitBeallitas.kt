/*
 * Stores settings as string key-value pairs and reads typed values from them, with a missing key
 * counting as empty text. Numeric getters reparse on each access and fall back to 0 on blank or
 * malformed text. Date getters Base64-decode the text and try two formats in turn.
 */
package hu.ixsavan.ixsavan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FruitBeallitas : HashMap<String, String>() {

    fun ertek(kulcs: String): String = get(kulcs) ?: ""

    val elviteles: Int get() = ertek("elviteles").trim().toIntOrNull() ?: 0
    val forditottszerviz: Int get() = ertek("forditottszerviz").trim().toIntOrNull() ?: 0
    /**
     * Commas become dots, so "12,5" parses as 12.5.
     */
    val szervizdij: Double get() = ertek("szervizdij").trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    val kdskibe: Int get() = ertek("kdskibe").trim().toIntOrNull() ?: 0
    val idletimer: Int get() = ertek("idletimer").trim().toIntOrNull() ?: 0
    val maxkorszam: Int get() = ertek("maxkorszam").trim().toIntOrNull() ?: 0
    /**
     * A stored 0 yields null, just as unparsable text does.
     */
    val kds: Long? get() = ertek("kds").trim().toLongOrNull()?.takeIf { it != 0L }

    /**
     * Any value other than "0", including a missing key, reads as true.
     */
    var pos_csatlakoztatva: Boolean
        get() = get("pos_csatlakoztatva") != "0"
        set(value) { put("pos_csatlakoztatva", if (value) "1" else "0") }

    fun lasttimeused(): Date = datumertek("lasttimeused")

    fun lasttimestatus(): Date = datumertek("lasttimestatus")

    private fun datumertek(kulcs: String): Date {
        try {
            val datt = globals.Base64Decode(ertek(kulcs)).trim()
            for (f in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss")) {
                try {
                    val sdf = SimpleDateFormat(f, Locale.US)
                    sdf.isLenient = false
                    return sdf.parse(datt)!!
                } catch (_: Exception) {}
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        // Fallback when decoding fails or no format matches; only decoding errors are logged.
        return Date(-62135596800000L)
    }
}
