/*
 * Holds one ordered item with its modifier list, and derives the quantity, modifier, time and
 * price texts shown for it from these fields.
 */
package hu.ixsavan.ixsavan

import hu.ixsavan.ixsavan.tableload.modositokgridtype
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class asztaltetel {
    var menu_id:Long?=null
    var nyomt=0
    var rendelesid:Long=0
    var teljesar:Double=0.0
    var termekar:Double=0.0
    var termekdarab:Double=0.0
    var termeknev:String=""
    var kiszerelesnev=""
    var extramodos=""
    /**
     * The value -1 is shown by kor_szambov as "-".
     */
    var kor_szam=-1
    var usernev=""
    var rendelesiido=""
    val modositok= arrayListOf<modositokgridtype>()

    /**
     * Empty for rendelesid -1, -2 or -3 and for rows whose menu_id points to another id; otherwise
     * uses three decimals with trailing zeros dropped, so 1.5 gives "1.5x" and 2.0 gives "2x".
     */
    val darab:String
        get() {
            if(rendelesid!=-1L && rendelesid!=-2L && rendelesid!=-3L) {
                if(menu_id==null || menu_id==rendelesid) {
                    val bdt = BigDecimal(termekdarab)
                    return bdt.setScale(3, RoundingMode.HALF_EVEN).stripTrailingZeros()
                        .toPlainString() + "x"
                }
            }
            return ""
        }

    val modositoneveke:String
        get() {
            return modositok.joinToString(separator = ", ") {
                it.modosito_nev + " (" + it.modosito_darab + "x" + hu.ixsavan.ixsavan.tableload.Math.ToString(it.modosito_teljesar)+")"
            }
        }

    /**
     * Appends extramodos after the joined modifiers, adding ", " only when both are non-empty so
     * no stray separator appears.
     */
    val modositonevek:String
        get() {
            var vissza=modositoneveke;
            if(extramodos!="" && vissza!="")
                vissza+=", "+extramodos
            else
                vissza+=extramodos
            return vissza
        }

    val modositoosszeg:Double
        get() {
            var osszeg=0.0
            modositok.forEach {
                osszeg+=it.modosito_darab*it.modosito_teljesar
            }
            // For "g" and "dkg" the modifier sum is divided by termekdarab, so 200 over 50 gives
            // 4; a zero quantity leaves the sum undivided.
            if(kiszerelesnev=="g" || kiszerelesnev=="dkg")
            {
                if(termekdarab!=0.0) {
                    osszeg = osszeg / termekdarab
                }
            }
            return osszeg
        }

    val kor_szambov:String
        get() {
            return if(kor_szam==-1) "-" else "$kor_szam. ${App.szava("Kör")}"
        }

    val rendelesidobov:String
        get() {
            try {
                val sdformat= SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val d=sdformat.parse(rendelesiido)?:return ""
                val c= Calendar.getInstance()
                c.time=d
                val ma= Calendar.getInstance()
                // Same year and day of year as now shows only HH:mm, other days also get MM.dd,
                // and a parse failure yields an empty string.
                return if(c.get(Calendar.YEAR)==ma.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR)==ma.get(Calendar.DAY_OF_YEAR))
                    SimpleDateFormat("HH:mm", Locale.US).format(d)
                else
                    SimpleDateFormat("MM.dd HH:mm", Locale.US).format(d)
            }
            catch (_:Exception)
            {
                return ""
            }
        }

    val termekarbov1:String
        get() {
            // Base price plus modifier total, rounded half-even to two more decimals than
            // App.alappenzkerek, with trailing zeros stripped and App.alappenznem appended.
            val bdt = BigDecimal(teljesar+modositoosszeg)
            return bdt.setScale(App.alappenzkerek+2, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString()+App.alappenznem;
        }
}
