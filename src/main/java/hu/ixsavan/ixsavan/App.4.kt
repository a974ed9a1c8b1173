package hu.ixsavan.ixsavan

import android.app.Application
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import java.util.Calendar
import java.util.HashMap

class App : Application() {
    companion object {
        fun gettablak(): Array<String> = arrayOf("gep", "errorlog", "asztal", "asztal_rendeles", "termek", "helyszin", "kategoria", "asztal_rendeles_korok", "munkanap", "rendeles", "settings", "szinkron", "termek_kiszereles", "user", "uzenet", "borravalo", "fizetoeszkoz", "kedvezmeny", "kifizetesek", "kocka_nezet", "munkanap_arfolyam", "rendeles_kifizetes", "modositok", "kocka_meret", "menu", "tulajdonsag_vendeg", "storno", "kocka_nezetek", "rendezveny", "vip_ugyfel", "vip_szemely", "vip_sablon", "vip_kartya", "printer_sablon", "printer", "afa", "idoszakos_kedvezmeny", "printer_sablon_tarsitas", "printer_gep_szamla", "vip_tranzakcio", "rendeles_szamlak", "kiszereles", "vip_csoport", "kupon", "kedvezmeny_kategoria", "jog_szintek", "asztal_rendeles_nevek", "rendeles_blokk", "asztal_rendeles_szamlak", "vip_konto", "asztal_rendeles_kupon", "szavak", "tulajdonsagcsoport", "tulajdonsag", "modcsoport", "modcsoport_modositok", "fruitlog", "hazhoz_varos", "hazhoz_utca", "hazhoz_utca_iranyitoszam", "hazhoz_ugyfel", "hazhoz_cimek", "hazhoz_futar", "hazhoz_futardij", "termek_kepek", "hazhoz_netpincer", "hazhoz_netpincer_penzparos", "hazhoz_futartranzakcio", "rendeles_szamlak_afa", "hazhoz_wolt", "rendeles_modositok", "hazhoz_honlap", "hazhoz_honlap_penzparos", "kaszino_megjegyzes")

        @JvmField
        var modositok: Map<Long, appmodositokgridtype>? = null
        
        fun modositokbetolt() {
            try {
                val ujmodositok = HashMap<Long, appmodositokgridtype>()                        
                val sqll = "SELECT modositoid, modosito_nev, IFNULL(felar, 0) as felar, IFNULL(modosito_tipus, 0) as modosito_tipus, IFNULL(modosito_mennyiseg, 0) as modosito_mennyiseg  FROM modositok WHERE modosito_nev is not null"
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { sqlr ->
                    while (sqlr.moveToNext()) {
                        var ujmodosito = appmodositokgridtype()
                        // Values are read as text and go through Double first, so a value such as
                        // "5.0" still converts to a whole number.
                        ujmodosito.modositoid = adatbazis.mezo(sqlr, "modositoid").toDouble().toLong()
                        ujmodosito.modosito_tipus = adatbazis.mezo(sqlr, "modosito_tipus").toDouble().toInt()
                        ujmodosito.modosito_mennyiseg = adatbazis.mezo(sqlr, "modosito_mennyiseg").toDouble()
                        ujmodosito.modosito_nev = ekezetconvert(adatbazis.mezo(sqlr, "modosito_nev"))                                                                                               
                        val felar = adatbazis.mezo(sqlr, "felar").toDouble()
                        ujmodosito.modosito_teljesar_total = felar
                        // A null beallitasok does not equal 0, so it takes the else branch with a
                        // service fee of 0, which leaves felar unchanged apart from rounding.
                        if (beallitasok?.forditottszerviz == 0) {
                            ujmodosito.modosito_teljesar_forditott_szerviz = felar
                        } else {
                            // surcharge with the service fee taken out
                            ujmodosito.modosito_teljesar_forditott_szerviz = Math.Round(felar / (1 + (beallitasok?.szervizdij ?: 0.0)/100), alappenzkerek, MidpointRounding.AwayFromZero)
                        }
                        // A repeated modositoid overwrites the earlier row.
                        ujmodositok[ujmodosito.modositoid] = ujmodosito
                    }
                }
                // The map is swapped in whole only after every row has loaded, so readers never
                // see a half-filled map, and a failed load keeps the previous map.
                modositok = ujmodositok
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        @JvmField
        var pultonkentiszerviz: MutableMap<Long, Double> = HashMap()

        /**
         * A per-location value wins; otherwise the "szervizdij" setting is parsed with a comma
         * accepted as the decimal mark, and a missing or unparsable value gives 0.0.
         */
        fun pultszervizdij(helyszinid: Long): Double {
            return pultonkentiszerviz[helyszinid]
                ?: beallitasok?.ertek("szervizdij")?.trim()?.replace(',', '.')?.toDoubleOrNull()
                ?: 0.0
        }

        @JvmField
        var beallitasok: FruitBeallitas? = null

        @JvmField
        var alappenzkerek: Int = 0

        /**
         * Minutes since local midnight, from 0 to 1439; for example 13:45 gives 825.
         */
        fun curperc() : Int {
            val rightNow = Calendar.getInstance()
            val hourI = rightNow.get(Calendar.HOUR_OF_DAY)
            val minute = rightNow.get(Calendar.MINUTE)
            val percek = hourI * 60 + minute 
            return percek
        }
    }
}
