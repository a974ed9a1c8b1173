/*
 * Extends the grid row type with a highlight colour, a guest index and a takeaway label, and
 * recalculates a time-based tariff price on each timer tick. Timer1_Tick stops the timer when the
 * active stack is neither "termek" nor "fesitpay", or when the row has no tariff. Otherwise it
 * works out the elapsed billable minutes and adds the tariff price for each interval to the base
 * price. When the result changes, the new price goes through the product form's discount check,
 * and then the whole form is recalculated.
 */
package hu.ixsavan.ixsavan

import androidx.compose.ui.graphics.Color
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

class termekgridtyp : termekgridtyp_alap() {
    var kijelolesszin: Color? = null
    /** A sor vendége (rendeles.szek_id), 0 = közös. */
    var vendeg: Int = 0

    val elvitelstr: String
        get() {
            // Returns an empty string unless elvitelese is 1 and the form is not in home delivery
            // mode; a missing form counts as not home delivery.
            return if (elvitelese == 1 && !(App.termekform?.hazhozszallitase ?: false)) App.szava("Elvitel") else ""
        }

    override fun alappenzkerekbetolt() {
        alappenzkerek = App.alappenzkerek
        alappenznem = App.alappenznem
        kor = App.szava("Kör")
    }

    override fun Timer1_Tick() {
        try {
            if (!(globals.aktstack == "termek" || globals.aktstack == "fesitpay")) {
                timer1.Stop()
                return
            }

            if (tarifa == "") {
                timer1.Stop()
                return
            }
            var ujtarifaar = tar_alap
            var percc = 0.0
            if (tar_start != null) {
                percc = App.curperc().toDouble()
                // the start was before midnight: add a full day in minutes
                if (percc < tar_start!!) {
                    percc += 1440.0
                }
                // Example: a start of 1380 and a current minute of 30 become 1470, and with
                // tar_kezd 0 that gives 90 elapsed minutes.
                percc = percc - tar_start!! - tar_kezd.toDouble()
                if (tar_ido != null) {
                    percc += tar_ido!!
                }
            } else if (tar_ido != null) {
                percc = tar_ido!! - tar_kezd.toDouble()
            }

            if (percc > 0) {
                // Example: with tar_ar 100, percc 90 and tar_idokoz 60, the tick adds 150 to
                // tar_alap, rounded to alappenzkerek.
                ujtarifaar += hu.ixsavan.ixsavan.tableload.Math.Round((tar_ar * percc / tar_idokoz).toDouble(), App.alappenzkerek)
            }

            // A nonzero tarifaatmenetistop freezes the price. With no open form nothing is stored,
            // so the next tick tries again.
            if (teljesar != ujtarifaar && tarifaatmenetistop == 0) {
                val form=App.termekform
                if (form!=null){
                    teljesar = ujtarifaar
                    termekar= form.kedvezmenycheck(teljesar, termekid, szulo, kedvezmeny_szaz, kapkedvez, this)
                    form.mindentujraszamol()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

}
