/*
 * Holds one reservation record and derives display values from it: a combined note, a readable
 * allergen list, a formatted date and a text colour. statusId and tableName are Compose state, so
 * UI that reads them recomposes when they change.
 */
package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class tableversumfoglalastype
{
    var id : Long = 0
    var tableId : Long? = null
    var plannedTableId : Long? = null
    var reservationDatetime : Date = Date(0L)
    var name : String = ""
    var allergen : String = ""
    var numberOfPersons = 0
    var statusId by mutableStateOf(0)
    var placeName : String = ""
    var tableName  by mutableStateOf("")
    var phonePrimary = ""
    var guestComment : String = ""
    var canceled = 0

    // Example: placeName "Terasz" with guestComment "-" gives "Terasz", and with "ablak" gives
    // "Terasz, ablak"; dash-only comments are treated as empty.
    val megjegyzes : String
    get()
    {
        var vissza =""
        if (placeName != "") vissza = placeName
        if (guestComment != "" && guestComment != "-" && guestComment != "\u2013")
        {
            if (vissza != "") vissza += ", "
            vissza += guestComment
        }
        return  vissza
    }

    val allergenszoveg: String
        get() = if (allergen == "") "-" else
         try {
                val json = JsonParser.parseString(allergen)
                if (json.isJsonArray)
                {
                    val szodarab = json.asJsonArray.map { if (it.isJsonPrimitive) it.asString else it.toString() }
                    szodarab.joinToString(", ")
                }
                else allergen
            }
            catch (e: Exception)
            {
                allergen
            }


    val reservationDatetimestring : String
    get()
    {
        // A new formatter is built on each call in the device's default time zone, and Locale.US
        // keeps the digits ASCII.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(reservationDatetime)
    }

    val betuszin: Color
    get()
    {
        // statusId 420 or 610 gives white text; every other status gives black.
        return  if (statusId == 420 || statusId == 610) Color.White else Color.Black
    }
}
