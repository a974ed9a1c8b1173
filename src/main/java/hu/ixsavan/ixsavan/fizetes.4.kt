package hu.ixsavan.ixsavan

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.Math.Round
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import java.math.BigDecimal

// Handles payment: builds the receipt lines, applies discounts and service charges,
// and totals the amount due.
class fizetes {

    private val fizeteslist: SnapshotStateList<fizetestype> = mutableStateListOf()
    private val fizetendolist: SnapshotStateList<fizetendotype> = mutableStateListOf()
    private val szamlalista: SnapshotStateList<szamlasor> = mutableStateListOf()
    private val afalist: SnapshotStateList<afabonttype> = mutableStateListOf()
    private val penzgombok: SnapshotStateList<penznemtype> = mutableStateListOf()
    private var fizetgrid: List<termekgridtyp_alap> = emptyList()
    private val felulet: termekfelutes
    private val kerek: MidpointRounding
    private var fizetendoosszeg = 0.0
    private var elvaltborravalo = 0.0
    private var fizetendoosszeg_total = 0.0
    private var fizetendoosszeg_tetel = 0.0
    private var maxosszegkedv = 0.0
    private var kuponkedvezmeny = 0.0


    class szamlasor(val darab: String, val nev: String, val osszeg: String, val modosito: Boolean)



    private fun szamlalistafeltolt(megtart: Boolean) {
        /**
         * Earlier payments and the selected row are saved first, because the lists are cleared and
         * rebuilt from fizetgrid below.
         */
        val regifizetesek = if (megtart) fizeteslist.toList() else emptyList()
        val regikijelolt = kijeloltsor
        fizetendoosszeg=0.0
        fizetendoosszeg_tetel=0.0
        fizetendoosszeg_total=0.0
        maxosszegkedv=0.0
        szamlalista.clear()
        fizeteslist.clear()
        kijeloltsor=-1
        var osszeg = ""
        var kedvezmeny = 0.0
        var Darab: String
        var fosor: Boolean
        var nev: String?
        var szervizdij = 0.0
        val nullaforintos = b.ertek("nullaforintos") == "1"
        for (termek in fizetgrid) {
            // A main row is a standalone item or the head of a menu. Menu members get no price or
            // quantity of their own, so their price is not counted twice.
            fosor = (termek.menu_id == null || termek.menu_id == termek.rendelesid)
            if (fosor) {
                osszeg = Math.ToString(Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek))
                // Discount per line is the full price minus the modified price, each rounded
                // separately so the sum matches the printed lines.
                kedvezmeny += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek) - Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                // Service charge applies only to priced items not already carrying one. When
                // "elvitelszerviz" is "1", takeaway items are excluded.
                if (termek.termekarmod > 0 && termek.termekszerviz == 0 && (b.ertek("elvitelszerviz") != "1" || termek.elviteles == 0) && felulet.aktszerviz != 0.0) {
                    val fizetett = Round(termek.termekarmod * termek.termekdarab, App.alappenzkerek, kerek)
                    // In reverse mode the charge is the rounded grossed-up price minus the paid
                    // price. Otherwise it is a plain percentage. Mode 2 uses the percentage path
                    // for active takeaway.
                    szervizdij += if (b.forditottszerviz != 0 && (b.forditottszerviz != 2 || felulet.aktivelvitel != 1)) {
                        Round(termek.termekarmod * termek.termekdarab * (1 + felulet.aktszerviz / 100), App.alappenzkerek, kerek) - fizetett
                    } else {
                        fizetett * felulet.aktszerviz / 100
                    }
                }
                fizetendoosszeg += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                fizetendoosszeg_tetel += Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                if (termek.kapkedvez == 1) {
                    maxosszegkedv = maxosszegkedv + Round(termek.teljesarmod * termek.termekdarab, App.alappenzkerek, kerek)
                }
            } else osszeg = ""
            Darab = ""
            // The quantity shown excludes the modifier quantity termek_db_modos and is rounded to
            // 3 decimals.
            if (fosor) Darab = Math.ToString(Round(termek.termekdarab - termek.termek_db_modos, 3)) + "x"
            // Zero-priced lines are listed only when "nullaforintos" is "1". Their modifiers are
            // still listed.
            if (nullaforintos || termek.teljesarmod != 0.0)
                szamlalista.add(szamlasor(Darab, tetelnev(termek), osszeg, false))
            for (m in termek.modositok) {
                when (m.modosito_tipus) {
                    1 -> {
                        val plusminuszdarab = m.modosito_mennyiseg * m.modosito_darab
                        if (plusminuszdarab != 0.0) {
                            val plusz = if (plusminuszdarab > 0) "+" else ""
                            val mennyiseg = Math.ToString(plusminuszdarab)
                            val kiszereles = termek.kiszerelesnev
                            val mod = forditas("modositok", m.modositoid) ?: m.modosito_nev
                            val szoveg = "$plusz$mennyiseg $kiszereles $mod (${Math.ToString(Round(plusminuszdarab * termek.teljesarmod, App.alappenzkerek))})"
                            szamlalista.add(szamlasor("", szoveg, "", true))
                        }
                    }
                    else -> if (m.modosito_teljesar != 0.0) {
                        nev = forditas("modositok", m.modositoid) ?: m.modosito_nev
                        szamlalista.add(szamlasor("", "$nev (${Math.ToString(m.modosito_teljesar)})", "", true))
                    }
                }
            }
        }
        /**
         * The total is rounded before discounts so that the discount and service lines are applied
         * to a rounded base.
         */
        fizetendoosszeg=Round(fizetendoosszeg,App.alappenzkerek,kerek)
        if (kedvezmeny>0 || kuponkedvezmeny>0) {
            // Only kedvezmeny is subtracted here. The coupon is subtracted later, where the text
            // and totals are shown.
            fizetendoosszeg=fizetendoosszeg - kedvezmeny
            fizetendoosszeg_tetel=fizetendoosszeg_tetel - kedvezmeny
            maxosszegkedv=maxosszegkedv - kedvezmeny
            var kedvezmenynev: Any=""
            try {
               // A database error while reading the discount name is only logged, and the discount
               // line is still added without a name.
               adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT kedvezmeny_nev FROM asztal_rendeles JOIN kedvezmeny ON kedvezmeny_id = kedvezmenyid WHERE kedvezmeny_id IS NOT null AND asztalrendelesid = ?", felulet.asztalrendelesid).use { c->
                  while (c.moveToNext()) kedvezmenynev=App.ekezetconvert(adatbazis.mezo(c, "kedvezmeny_nev"))
               }
            }catch (ex:Exception) {
               globals.hiba(ex.message.toString()+ globals.stacktrace(ex))
            }
            szamlalista.add(szamlasor("",sz("Kedvezmény") + if (kedvezmenynev!="") " (" + kedvezmenynev + ")" else "",Math.ToString(Round(-1*kedvezmeny-kuponkedvezmeny,App.alappenzkerek)),false))
        }
        if (szervizdij > 0.0) {
            szervizdij = Round(szervizdij, App.alappenzkerek, kerek)
            fizetendoosszeg += szervizdij
            szamlalista.add(szamlasor("", b.ertek("szernev"), Math.ToString(szervizdij), false))
        }

        fizetendoszoveg = globals.szamformaz((fizetendoosszeg - kuponkedvezmeny)) + App.alappenznem
        fizetendoosszeg_tetel = Round(fizetendoosszeg_tetel, App.alappenzkerek)
        maxosszegkedv = Round(maxosszegkedv, App.alappenzkerek)
        /**
         * Called before the restored payments exist, so rounding is decided from the current
         * payment method. It is called again after the restore.
         */
        vegosszegkitesz()
        afalist.clear()
        val afa = hu.ixsavan.ixsavan.tableload.globals.afabontas(fizetgrid, felulet.aktszerviz, null,if (b.ertek("afaosszevonas")=="1") 1 else 0,App.alappenzkerek,b.ertek("szernev"),b.ertek("szervizafa"),b.ertek("elvitelszerviz"))
        if (afa != null) {
            afanevek(afa)
            afalist.addAll(afa)
        }
        if (elvborszaz>0) {
            elvaltborravalo = Round((fizetendoosszeg - kuponkedvezmeny) * elvborszaz / 100.0, App.alappenzkerek)
        }
        // Ha voltak korábbi fizetések, állítsuk vissza
        if (megtart && regifizetesek.isNotEmpty()) {
            fizeteslist.addAll(regifizetesek)
            // The restored selection is kept only if its index still exists in the list, otherwise
            // it resets to -1.
            kijeloltsor = if (regikijelolt < fizeteslist.size) regikijelolt else -1
            // a már fizetett összeg újraszámolása
            var fizetett = 0.0
            for (fz in fizeteslist) {
                // The paid amount is recomputed in the base currency as rate times amount, rounded
                // per payment.
                fizetett += Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
            }
            vegosszegkitesz()
            fizetesosszeg = fizetett
        } else {
            fizetesosszeg = 0.0
        }
        szamlakepfrissit()
        valtozas++
    }

    private fun afanevek(afa:List<afabonttype>) {
        val nevek = HashMap<Long, String>()
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT afaid, afa_nev FROM afa").use { c->
            while (c.moveToNext()) {
                // An afaid that cannot be parsed maps to key 0.
                nevek[adatbazis.mezo(c,"afaid").toDoubleOrNull()?.toLong() ?: 0L] = App.ekezetconvert(adatbazis.mezo(c, "afa_nev"))
            }
        }
        afa.forEach {
            // Only VAT rows that are not service rows and have no name yet get a name, formatted
            // as "name (rate%)". An unknown afaid gives just "(rate%)".
            if (it.szervizdije==0 && it.afanev == null) {
                val afanev = nevek[it.afaid]
                it.afanev = (if (afanev == null) "" else "$afanev ")+"("+Math.ToString(it.afa_ertek) +"%)"
            }
        }
    }

    fun vegosszegkitesz() {
        fizetendolist.clear()
        var kerekitesosszeg=0.0
        val fizetendoosszeguj=fizetendoosszeg-kuponkedvezmeny
        // Cash rounding applies only when every recorded payment and the selected payment method
        // use the base currency with method id 0. Mixing in another currency turns it off.
        if (App.alappenznem==" Ft" && fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L) {
            // Forint cash rounding to the nearest 5: a remainder of 1 or 2 rounds down, 3 or 4
            // rounds up. Example: 1232 % 5 = 2, so -2 gives 1230; 1234 % 5 = 4, so +1 gives 1235.
            if (fizetendoosszeguj % 5.0 != 0.0) {
                if (fizetendoosszeguj % 5.0 < 3.0)
                    kerekitesosszeg = -1 * (fizetendoosszeguj % 5.0) else
                        kerekitesosszeg = 5.0 - (fizetendoosszeguj % 5.0)
            }
        }
        if (App.alappenznem==" Eu" && fizeteslist.all { it.penznem == 0L } && aktpenznem()?.fizetoeszkozid == 0L) {
            // For euro the check runs in cents through BigDecimal, so binary fractions such as
            // 12.37 do not give a wrong remainder. Example: 12.37 becomes 1237 cents, remainder 2,
            // rounding -0.02.
            val remainder = BigDecimal.valueOf(fizetendoosszeguj).multiply(BigDecimal(100)).remainder(BigDecimal(5))
            if (remainder.signum() != 0) kerekitesosszeg = if (remainder < BigDecimal(3)) -1 * remainder.toDouble() / 100 else 0.05 - remainder.toDouble() / 100
            kerekitesosszeg = Round(kerekitesosszeg, 2)
        }
        if (kerekitesosszeg!=0.0) {
            fizetendolist.add(fizetendotype(sz("Összesen:"), globals.szamformaz(fizetendoosszeguj) + App.alappenznem, false, 16))
            fizetendolist.add(fizetendotype(sz("Kerekítés:"), globals.szamformaz(kerekitesosszeg) + App.alappenznem, false,16,kerekitesosszeg,1))
        }
        // Coupon discount is added back so that fizetendoosszeg_total stays before the coupon. The
        // displayed due amount subtracts it again.
        fizetendoosszeg_total = fizetendoosszeguj+kerekitesosszeg+kuponkedvezmeny
        fizetendolist.add(fizetendotype(sz("Fizetendő:"), globals.szamformaz(fizetendoosszeg_total-kuponkedvezmeny) + App.alappenznem, true,if (szamlarendez("forintkiemeles")==1) 32 else 16))
        penzgombok.firstOrNull { it.fizetoeszkozid == 3L }?.let { v ->
            if (v.arfolyam!= 0.0) fizetendolist.add(fizetendotype("", "(" + globals.szamformaz(Round(fizetendoosszeg_total / v.arfolyam, 2)) + " Eu)", true, if (szamlarendez("eurokiemeles")==1) 32 else 16))
        }
        // Assigning the value to itself fires the property's setter so the display refreshes.
        fizetesosszeg=fizetesosszeg //megjelenítés frissítés
    }



}
