package hu.ixsavan.ixsavan

import android.annotation.SuppressLint
import android.app.Application
import android.database.Cursor

@SuppressLint("Registered")
class App : Application() {
    companion object {
        var beallitasok: FruitBeallitas? = null
        var gepid: Long = -1
        var euroar: Double? = null
        var helyszin: Long = 1
        var aktnyelv: Int = -1
        var aktmuszak: Long = -1
        var aktmunkanap: Long = -1
        var alappenznem: String = " Ft"
        var alappenzkerek: Int = 0
        var helyszinnev = ""
        var pultonkentiszerviz = mutableMapOf<Long, Double>()
        var asztalform : asztalterkep? = null
        fun ertekd (c: Cursor, mezo: String): Double? {
            val ertek = adatbazis.mezo(c, mezo)
            if (ertek == "") {
                return null
            }
            return ertek.toDouble()
        }
        @SuppressLint("Recycle")
        fun alappenzbetolt() {
            try {
                var c = adatbazis.ExecuteReader(
                    adatbazis.kapcsolat(),
                    "SELECT rovidnev FROM fizetoeszkoz where fizetoeszkozid = 0"
                )
                c.use { sqlr2 ->
                    if (sqlr2.moveToFirst()) {
                        alappenznem = " " + adatbazis.mezo(sqlr2, "rovidnev")
                        // Ft and Yen amounts are rounded to whole units; every other base currency
                        // uses 2 decimals.
                        alappenzkerek = if (alappenznem != " Ft" && alappenznem != " Yen") 2 else 0
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }

            // This runs even when the query failed. alappenznem then keeps its " Ft" default, so
            // szervizafa is forced to "0".
            if (alappenznem == " Ft") beallitasok?.put("szervizafa", "0")

        }
        @SuppressLint("Recycle")
        fun munkanapfeltolt() {
            try {
                val db = adatbazis.kapcsolat()
                var c: Cursor =
                    adatbazis.ExecuteReader(
                        db,
                        "SELECT m1.munkanapid , m1.nyitas_ido, 0 as tipp, m2.munkanapid as muszakid FROM munkanap  m1 JOIN munkanap m2 ON m1.munkanapid = m2.munkanap_id AND m2.tipus = 2 AND m2.status = 0 AND m2.gep_id = " + gepid + " WHERE m1.status =0 AND m1.tipus = 1  UNION SELECT m1.munkanapid , m1.nyitas_ido, 1 as tipp, '' FROM munkanap  m1 WHERE m1.status =0 AND m1.tipus = 1 ORDER BY tipp, nyitas_ido DESC "
                    )
                c.use { sqlr2 ->
                    if (sqlr2.moveToFirst()) {
                        aktmunkanap = globals.ertekl(sqlr2, "munkanapid")
                        // Rows from the second half carry '' as muszakid, so an empty field means
                        // there is no open shift here.
                        aktmuszak = if (adatbazis.mezo(sqlr2, "muszakid") != "") globals.ertekl(sqlr2, "muszakid") else -1
                    } else {
                        aktmunkanap = -1
                        aktmuszak = -1
                    }
                }
                // With no open workday there is no rate to read, so the euro rate is cleared.
                if (aktmunkanap == -1L) {
                    euroar = null
                    return
                }
                c = adatbazis.ExecuteReader(
                    db,
                    "select arfolyam from munkanap_arfolyam where munkanap_id = " + aktmunkanap + " AND fizetoeszkoz_id = 3"
                )
                c.use { sqlr2 ->
                    euroar = if (sqlr2.moveToFirst()) ertekd(sqlr2, "arfolyam") else null
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }

        fun beallitasbetolt() {
            // The cache is emptied first so values read below are not served from an earlier load.
            adatbazis.cacheurit()
            var sqll = ""
            try {
                // The existing map is reused, so keys missing from the settings table keep their
                // earlier values.
                val beall = beallitasok ?: FruitBeallitas()
                beallitasok = beall
                val db = adatbazis.kapcsolat()
                // This is captured before the reload so a change of floor names can be detected.
                // On the first load it stays null and no refresh happens.
                var regiemeletnevek: String? = null
                if (beall.containsKey("emeletnevek")) {
                    regiemeletnevek = beall.ertek("emeletnevek")
                }
                sqll = "SELECT var, IFNULL(value, '') as value FROM settings"
                var c: Cursor = adatbazis.ExecuteReader(db, sqll)
                c.use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        val mezoertek = ekezetconvert(adatbazis.mezo(sqlr2, "value"))
                        beall.put(adatbazis.mezo(sqlr2, "var"), mezoertek)
                    }
                }
                if (regiemeletnevek != null && beall.containsKey("emeletnevek") && beall.ertek("emeletnevek") != regiemeletnevek)
                    // The floor refresh touches the UI, so it is posted to the form's UI thread.
                    asztalform?.let { f -> f.runOnUiThread { f.emeletfrissites() } }
                // This is reset before the query so a value left from an earlier load cannot
                // survive when the row is gone.
                beall.put("vanfradi", "0")
                if (beall.ertek("vevokijelzo") == "3") beall.put("vevokijelzo", "6")
                if (beall.ertek("hpvisa") == "2") beall.put("kellokegomb", "1")
                sqll = "SELECT * FROM fizetoeszkoz WHERE fizetoeszkozid = 12 AND IFNULL(alappenznem, 0) = 1"
                c = adatbazis.ExecuteReader(db, sqll)
                c.use { sqlr2 ->
                    if (sqlr2.count > 0) beall.put("vanfradi", "1")
                }
                beall.put(
                    "updatelink",
                    beall.ertek("updatelink").replace("https://download.vendor.example/", "")
                )
                // The service fee is kept with a decimal comma, e.g. "10.5" becomes "10,5".
                beall.put("szervizdij", beall.ertek("szervizdij").replace('.', ','))
                try {
                    sqll =
                        "SELECT helyszinnev FROM helyszin WHERE helyszinid = '" + beall.ertek(
                            "defstand"
                        ) + "'"
                    helyszinnev = ekezetconvert(adatbazis.ExecuteScalar(db, sqll))
                } catch (ignored: Exception) {
                }
                try {
                    // The map is cleared first so locations that were removed or lost their fee
                    // drop out.
                    pultonkentiszerviz.clear()
                    sqll = "SELECT szervizdij_pult, helyszinid FROM helyszin"
                    c = adatbazis.ExecuteReader(db, sqll)
                    c.use { sqlr2 ->
                        while (sqlr2.moveToNext()) {
                            // Locations with a NULL counter service fee get no entry.
                            if (!sqlr2.isNull(0)) {
                                val l = sqlr2.getLong(1)
                                val s = sqlr2.getString(0)
                                pultonkentiszerviz[l] = s.toDouble()
                            }
                        }
                    }
                    sqll =
                        "SELECT IFNULL(fejlec, '') as fejlec, IFNULL(fejlec2, '') as fejlec2" +
                                "  , IFNULL(szamlainfo, '') as szamlainfo, IFNULL(lablec, '') as lablec, szamlarendez" +
                                ", IFNULL(rendelesblokk, '16,16') as rendelesblokk, IFNULL(osszevon, 0) as osszevon" +
                                ", IFNULL(rendeles_osszegzes, 0) as rendeles_osszegzes" +
                                "   FROM helyszin WHERE helyszinid = '" + beall.ertek("defstand") + "'"
                    c = adatbazis.ExecuteReader(db, sqll)
                    c.use { sqlr2 ->
                        if (sqlr2.moveToFirst()) {
                            beall.put("fejlec", adatbazis.mezo(sqlr2, "fejlec"))
                            beall.put("fejlec2", adatbazis.mezo(sqlr2, "fejlec2"))
                            beall.put("szamlainfo", adatbazis.mezo(sqlr2, "szamlainfo"))
                            beall.put("lablec", adatbazis.mezo(sqlr2, "lablec"))
                            beall.put("szamlarendez", adatbazis.mezo(sqlr2, "szamlarendez"))
                            beall.put("rendelesblokk", adatbazis.mezo(sqlr2, "rendelesblokk"))
                            beall.put("rendeles_osszegzes", adatbazis.mezo(sqlr2, "rendeles_osszegzes"))
                            beall.put("osszevon", adatbazis.mezo(sqlr2, "osszevon"))
                        } else {
                            beall.put("fejlec", "")
                            beall.put("fejlec2", "")
                            beall.put("szamlainfo", "")
                            beall.put("lablec", "")
                            beall.put("szamlarendez", "")
                            beall.put("rendelesblokk", "16,16")
                            beall.put("rendeles_osszegzes", "0")
                            beall.put("osszevon", "0")
                        }
                    }
                } catch (ignored: Exception) {
                }
                // the initial status value is replaced by the hash of the API key
                if (beall.ertek("statust") != "" && beall.ertek("apikey") != "") {
                    // Only the map value is compared here, so the map is also updated below; later
                    // checks in this same load then see the API-key hash instead of the initial
                    // value.
                    if (beall.ertek("statust") == globals.CalculateMD5Hash("micimacko")) {
                        sqll =
                            "UPDATE settings SET value = ?, modo = 1 WHERE var = 'statust'"
                        adatbazis.ExecuteNonQuery(
                            db,
                            sqll,
                            globals.CalculateMD5Hash(beall.ertek("apikey"))
                        )
                        beall.put("statust", globals.CalculateMD5Hash(beall.ertek("apikey")))
                    }
                    // These two fixed hashes only raise the warning flag; the stored value is left
                    // unchanged.
                    if (beall.ertek("statust") == globals.CalculateMD5Hash("malacka") || beall.ertek(
                            "statust"
                        ) == globals.CalculateMD5Hash(
                            "robertgida"
                        )
                    ) {
                        globals.kellfigyelmeztetes = 1
                    }
                }
                // The refresh runs on its own thread so loading settings does not wait for it.
                if (beall.ertek("saltpayvisa") == "2") Thread { globals.teyarefresh(null) }.start()
                try {
                    // If parsing fails, the previous value is kept. At startup that is the
                    // companion default, such as -1 for gepid.
                    gepid = beall.ertek("gepid").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    helyszin = beall.ertek("defstand").toLong()
                } catch (ignored: Exception) {
                }
                try {
                    aktnyelv = beall.ertek("nyelv").toInt()
                } catch (ignored: Exception) {
                }
                if (beall.ertek("serverip") == "oldvendor.example")
                    beall.put("serverip", "vendor.example")
            } catch (ex: Exception) {

                // The last SQL text is logged to show which step failed.
                globals.hiba(sqll + ex.message + globals.stacktrace(ex))
            } finally {
                // This runs even when loading failed part way.
                modositokbetolt()
            }
        }



    }

}
