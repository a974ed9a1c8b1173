/*
 * Describes one timed discount or period price: a daily minute window, a month.day date range,
 * weekday digits and amount fields, with getters that format these for display. The date setters
 * parse their strings into month and day integers.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.Math
import java.util.Locale

class idoszakostype {
    var fix_ar: Double? = null
    var idoszak_kezdete: Int = 0
        var idoszak_vege: Int = 0
    var nap: String? = null
    var osszeg: Double? = null
    var szazalekos: Double? = null
    var termek_id: Long? = null
    var termekkiszereles_id: Long? = null
    /**
     * Start and end are minutes since midnight, so 510 formats as 08:30.
     */
    val idoszak: String
        get() = String.format(Locale.US, "%02d:%02d - %02d:%02d", idoszak_kezdete / 60, idoszak_kezdete % 60, idoszak_vege / 60, idoszak_vege % 60)
    val kedvezmenynev: String
        get() {
            var s: String
            // A non-null szazalekos wins over osszeg, which wins over fix_ar; szazalekos is a
            // fraction, so 0.15 shows as 15.
            if (szazalekos != null) s = Math.ToString(szazalekos!!*100)+"% "+App.szava("kedvezmény")
            else if (osszeg != null) s = Math.ToString(osszeg!!)+App.alappenznem+" "+App.szava("kedvezmény")
            else s = (fix_ar?.toDouble()?.let { Math.ToString(it) } ?:"")+App.alappenznem+" "+App.szava("időszakos ár")
            return s
        }
    /**
     * Each digit 1 to 7 is replaced by a day name, so "1,3" becomes "Hétfő,Szerda".
     */
    val napok: String
        get() = nap.orEmpty()
            .replace("1", "Hétfő")
            .replace("2", "Kedd")
            .replace("3", "Szerda")
            .replace("4", "Csütörtök")
            .replace("5", "Péntek")
            .replace("6", "Szombat")
            .replace("7", "Vasárnap")
    var datum_kezdete_honap: Int = 0
    var datum_kezdete_nap: Int = 0
    var datum_kezdete: String = ""
        set(value) {
            field = value
            // "3.15" gives month 3 and day 15; "3" alone sets the day to 1.
            val a = value.split(".")
            datum_kezdete_honap = a.egesz(0)
            datum_kezdete_nap = a.egesz(1)
        }
    var datum_vege_honap: Int = 0
    var datum_vege_nap: Int = 0
    var datum_vege: String = ""
        set(value) {
            field = value
            val a = value.split(".")
            datum_vege_honap = a.egesz(0)
            datum_vege_nap = a.egesz(1)
        }
    val datum_teljes: String
        get() = String.format(Locale.US, "%02d.%02d - %02d.%02d", datum_kezdete_honap, datum_kezdete_nap, datum_vege_honap, datum_vege_nap)
    var idoszaknev: String = ""
    var kategoria_id: Long? = null
    var id_kedv_id: Long = 0

    /**
     * Runs after the fields above get their initial values, so the month and day the setters write
     * are kept; the default is the whole year.
     */
    init {
        datum_kezdete = "1.1"
        datum_vege = "12.31"
        idoszaknev = ""
    }

    // missing part -> 1, unparsable part -> 0
    private fun List<String>.egesz(i: Int): Int {
        if (i >= size) return 1
        return get(i).toIntOrNull() ?: 0
    }
}
