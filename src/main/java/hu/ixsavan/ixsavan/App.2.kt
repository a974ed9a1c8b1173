package hu.ixsavan.ixsavan

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import hu.ixsavan.ixsavan.globals.ertekl
import hu.ixsavan.ixsavan.globals.hiba
import hu.ixsavan.ixsavan.globals.stacktrace
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap

class App : Application() {
    companion object {
        var idokategoriak : MutableMap<Long, MutableList<idoszakostype> > ?= null
        var idotermekek : MutableMap<Long, MutableList<idoszakostype>> ?= null
        var idotermekkiszerelesek : MutableMap<Long, MutableList<idoszakostype>> ?= null
        var szavak : MutableMap<String,String> ?= null
        var szavak2 : MutableMap<String,String> ?= null
        var vanecustom = 0
        var aktnyelv = -1
        val nyelvverzio : MutableIntState = mutableIntStateOf(0)
        fun szavakbetolt()
        {
            try
            {
                if (aktnyelv == -1)
                {
                    try
                    {
                        // A missing setting or non-numeric value throws and ends up as language 1.
                        aktnyelv = adatbazis.ExecuteScalar(adatbazis.kapcsolat(), "SELECT IFNULL(value, '') as value FROM settings WHERE var = 'nyelv'")!!.toInt()
                    } catch (e : Exception) {
                        aktnyelv = 1
                    }
                }
                if (aktnyelv == -1) aktnyelv = 1
                val ujszavak = HashMap<String, String>()
                val ujszavak2 = HashMap<String, String>()
                val nyelvmezo = arrayOf("" , "magyar" , "angol" , "nemet" , "roman" , "francia" , "szlovak")
                var mezo = "magyar"
                // Any aktnyelv outside 1..6 falls back to the magyar column; index 0 of nyelvmezo
                // is never chosen.
                if (aktnyelv in 1..6) mezo = nyelvmezo[aktnyelv]
                val langfru = File(getContext().filesDir, "lang.fru")
                // The asset is copied over lang.fru on every load, because SQLite can only open a
                // real file path; szava(String, Int) later reads this same copy.
                getContext().assets.open("lang.fru").use { be ->  FileOutputStream(langfru).use { ki -> be.copyTo(ki) } }
                val DBd = SQLiteDatabase.openDatabase(langfru.path, null, SQLiteDatabase.OPEN_READONLY)
                try {
                    val sqll = "SELECT * FROM nyelv  WHERE " + mezo + " is not null AND " + mezo + " != '' ORDER BY magyar"
                    DBd.rawQuery(sqll, null).use { sqlr2 ->
                        while (sqlr2.moveToNext()) {
                            val magyar = adatbazis.mezo(sqlr2, "magyar")
                            val ertek = adatbazis.mezo(sqlr2, mezo)
                            ujszavak[magyar] = ertek
                            // The lowercased map serves as a case-insensitive fallback; when two
                            // keys differ only in case, the later row in magyar order is kept.
                            ujszavak2[magyar.lowercase()] = ertek
                        }
                    }
                } finally {
                    DBd.close()
                }
                val customf = File(getContext().filesDir,"customfields")
                if (customf.exists())
                {
                    vanecustom = 1
                    var cmezo = mezo
                    // With language 1 the custom file's own translation column is magyar2, since
                    // its magyar column holds the lookup key.
                    if (aktnyelv == 1) cmezo = "magyar2"
                    val DBc = SQLiteDatabase.openDatabase(customf.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        val sqll2 = "SELECT * FROM customfields  WHERE magyar is not null AND "+ cmezo + " is not null AND " + cmezo + " != '' ORDER BY magyar"
                        DBc.rawQuery(sqll2, null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val magyar1 = adatbazis.mezo(cursor, "magyar")
                                val ertek1 = adatbazis.mezo(cursor, cmezo)
                                // Custom entries are written after lang.fru entries, so for the
                                // same key the custom text wins.
                                ujszavak[magyar1] = ertek1
                                ujszavak2[magyar1.lowercase()] = ertek1
                            }
                        }
                    } finally {
                        DBc.close()
                    }
                }
                // The maps are filled locally and swapped in only here, so readers never see a
                // half-built dictionary and a failed load keeps the previous one.
                szavak = ujszavak
                szavak2 = ujszavak2
                // Bumped after the swap so composables reading nyelvverzio in szava recompose
                // against the new maps.
                nyelvverzio.intValue = nyelvverzio.intValue + 1
            }
            catch (ex : Exception)
            {
                hiba(ex.message + stacktrace(ex))
            }
        }
        fun szava(szo0: String, nyelv: Int): String {
            try {
                var szo = szo0
                if (szo == "") return ""

                // This overload takes a different language code set than aktnyelv: 5 means roman
                // and 10 francia, so 5 with aktnyelv 4 still maps to the in-memory dictionary.
                if(nyelv == 0) return szava(szo);
                if(nyelv == 1 && aktnyelv == 1) return szava(szo);
                if(nyelv == 2 && aktnyelv == 2) return szava(szo);
                if(nyelv == 3 && aktnyelv == 3) return szava(szo);
                if(nyelv == 5 && aktnyelv == 4) return szava(szo);
                if(nyelv == 10 && aktnyelv == 5) return szava(szo);
                // Without custom fields, language 1 texts are returned unchanged, as the key
                // already is magyar.
                if(vanecustom == 0 && nyelv == 1) return szo

                var kettospont = false
                if (szo.endsWith(":")) {
                    kettospont = true
                    szo = szo.substring(0, szo.length - 1)
                }
                // Codes not in the when, including 2, read the angol column.
                var mezo = "angol"
                when(nyelv) {
                    1 -> mezo = "magyar"
                    3 -> mezo = "nemet"
                    5 -> mezo = "roman"
                    10 -> mezo = "francia"
                }
                var szovissza = szo

                val langfru = File(getContext().filesDir, "lang.fru")
                if (langfru.exists())
                {
                    val DBd = SQLiteDatabase.openDatabase(langfru.path, null, SQLiteDatabase.OPEN_READONLY)
                    try {
                        val cursor: Cursor = DBd.rawQuery("SELECT " + mezo + " as szovissza FROM nyelv WHERE magyar" + " = ? AND " + mezo + " is not null AND " + mezo + " != ''", arrayOf(szo))
                        cursor.use { c ->
                            while (c.moveToNext())
                                // If several rows match, the last one read is returned; with none,
                                // the input text stays.
                                szovissza = c.getString(0)
                        }
                    } finally {
                        DBd.close()
                    }
                }

                // A trailing colon is stripped before lookup and added back, so "Név:" looks up
                // "Név".
                return if (kettospont) szovissza + ":" else szovissza
            } catch (ex: Exception) {
                hiba(ex.message + stacktrace(ex))
            }
            // On error the untouched input, colon included, is returned.
            return szo0
        }

        fun szava(szo0: String): String {
            // Reading the state makes composables recompose when the language changes
            nyelvverzio.intValue
            var szo = szo0
            // Before szavakbetolt has finished once, texts pass through untranslated.
            val sz = szavak ?: return szo
            if (aktnyelv == 1 && vanecustom == 0) return szo

            if (szo == "") return ""

            var kettospont = false
            var vege = ""
            try {
                if (szo.endsWith(":")) {
                    kettospont = true
                    szo = szo.substring(0, szo.length - 1)
                }

                if (kettospont) vege = ":"
                val sz2 = szavak2
                val result: String = when {
                    sz.containsKey(szo) -> sz[szo] + vege
                    // Exact match is tried first; the lowercase map is only a fallback.
                    sz2 != null && szo.lowercase().let { key -> sz2.containsKey(key) } ->  sz2[szo.lowercase()] + vege
                    else -> szo + vege
                }
                return result
            } catch (ex: Exception) {
                hiba(ex.message + stacktrace(ex))
            }
            // On error the colon-stripped text is returned without its colon.
            return szo
        }
        fun idoszakosfeltolt()
        {
            try
            {
                val termekkiszerelesek = HashMap<Long, MutableList<idoszakostype>>()
                val termekek = HashMap<Long, MutableList<idoszakostype>>()
                val kategoriak = HashMap<Long, MutableList<idoszakostype>>()

                val sqll = "SELECT * FROM idoszakos_kedvezmeny WHERE valid IS NULL"
                adatbazis.ExecuteReader(adatbazis.kapcsolat(), sqll).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        var cel: MutableMap<Long, MutableList<idoszakostype>>
                        var key: Long
                        // A row is filed under the most specific id present: packaging, then
                        // product, then category; rows with none are skipped.
                        if (adatbazis.mezo(sqlr2, "termekkiszereles_id") != "") {
                            cel = termekkiszerelesek
                            key = ertekl(sqlr2, "termekkiszereles_id")
                        } else if(adatbazis.mezo(sqlr2, "termek_id") != "") {
                            cel = termekek
                            key = ertekl(sqlr2, "termek_id")
                        } else if(adatbazis.mezo(sqlr2, "kategoria_id") != "") {
                            cel = kategoriak
                            key = ertekl(sqlr2, "kategoria_id")
                        } else continue

                        val ujtermekkisz = idoszakostype()
                        // Empty dates widen to the whole year, "1.1" through "12.31" as
                        // day.month-style strings.
                        if (adatbazis.mezo(sqlr2, "datum_kezdete") == "") ujtermekkisz.datum_kezdete = "1.1"
                        else ujtermekkisz.datum_kezdete = adatbazis.mezo(sqlr2, "datum_kezdete")
                        if (adatbazis.mezo(sqlr2, "datum_vege") == "") ujtermekkisz.datum_vege = "12.31"
                        else ujtermekkisz.datum_vege = adatbazis.mezo(sqlr2, "datum_vege")
                        ujtermekkisz.idoszak_kezdete = ertekl(sqlr2, "idoszak_kezdete").toInt()
                        ujtermekkisz.idoszak_vege = ertekl(sqlr2, "idoszak_vege").toInt()
                        ujtermekkisz.id_kedv_id = ertekl(sqlr2, "id_kedv_id")
                        ujtermekkisz.fix_ar = ertekd(sqlr2, "fix_ar")
                        ujtermekkisz.szazalekos = ertekd(sqlr2, "szazalekos")
                        ujtermekkisz.osszeg = ertekd(sqlr2, "osszeg")
                        ujtermekkisz.nap = adatbazis.mezo(sqlr2, "nap")

                        // Several periodic discounts can share one key, so each key holds a list.
                        if (cel.containsKey(key)) cel[key]!!.add(ujtermekkisz)
                        else {
                            val termektomb = mutableListOf<idoszakostype>()
                            termektomb.add(ujtermekkisz)
                            cel[key] = termektomb
                        }
                    }
                }
                // All three maps are replaced together only after the whole reader is consumed; on
                // error the old maps stay.
                idotermekkiszerelesek = termekkiszerelesek
                idotermekek = termekek
                idokategoriak = kategoriak
            }
            catch (ex : Exception)
            {
                hiba(ex.message + stacktrace(ex))
            }
        }
    }

}
