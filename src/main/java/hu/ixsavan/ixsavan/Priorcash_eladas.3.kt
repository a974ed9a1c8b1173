package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype

// Closes the orders left open after a cash-register failure: gathers them, builds the
// payment and VAT lists, balances the rounding and records the sale on the register.
fun priorcash.maradekkiutes(): prioreladasvalasztype? {
    // Buyer details are cleared so the combined receipt carries no customer name, tax number or
    // address.
    priorszamlaadatok.adoszam = ""
    priorszamlaadatok.nev = ""
    priorszamlaadatok.varos = ""
    priorszamlaadatok.utca = ""
    priorszamlaadatok.hazszam = ""
    priorszamlaadatok.ira = ""
    priorszamlaadatok.megjegyzes = ""
    var prvalasz: prioreladasvalasztype? = null
    try {
        val db: SQLiteDatabase = adatbazis.kapcsolat()
        try {
            val lezarandoak = ArrayList<Long>()
            var oszeslezar: String = ""
            val beall = App.beallitasok

            // Picks each order logged with a register failure (FIELD2 = '0') on the current
            // workday that has no register transaction number yet and is not cancelled. DISTINCT
            // keeps an order with several log rows from being counted twice.
            val sqll = "SELECT distinct sz_asztal_rendeles_id FROM fruitlog  JOIN rendeles_szamlak ON sz_asztal_rendeles_id = asztal_rendeles_id  WHERE fruitlog.munkanap_id = '" + App.aktmunkanap + "' AND tipus = 'PenztarGepHiba' AND FIELD2 = '0' AND rendeles_szamlak.prior_tranzakcioszam IS NULL AND sstorno_id IS null "
            adatbazis.ExecuteReader(db, sqll).use { sqlr ->
                while (sqlr.moveToNext()) {
                    val id = adatbazis.mezo(sqlr, "sz_asztal_rendeles_id")
                    // The id is parsed through Double so that a value stored in decimal form, such
                    // as "15.0", still yields 15.
                    lezarandoak.add(id.toDouble().toLong())
                    if (oszeslezar.equals("")) {
                        oszeslezar = id
                    } else {
                        oszeslezar += "," + id
                    }
                }
            }

            val afalist: ArrayList<afabonttype> = ArrayList()
            val fizetoeszkozok: ArrayList<fizetestype> = ArrayList()
            val fizetoeszkozok2: ArrayList<fizetestype> = ArrayList()
            val fizetgrid = termekgridtype()
            var szamlaosszeg = 0.0

            // The register day is opened and closed only when at least one order is waiting to be
            // closed.
            if (!oszeslezar.equals("")) {
                val euroar = App.euroar
                if (euroar != null) {
                    napnyitas(0.0, euroar)
                } else {
                    napnyitas(0.0, 0.0)
                }
                var sqll2 = "SELECT SUM(rendeles_kifizetes.rendkifiz_osszeg) AS osszeg, IFNULL(arfolyam, 1) AS arfolyam, penznem FROM rendeles_kifizetes  JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id  LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = penznem  AND munkanap_arfolyam.munkanap_id = asztal_rendeles.munkanap_id  WHERE asztal_rendeles.munkanap_id = '" + App.aktmunkanap + "' AND astorno_id IS NULL AND asztalrendelesid IN (" + oszeslezar + ")  GROUP BY penznem, arfolyam"
                adatbazis.ExecuteReader(db, sqll2).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        val ujfizetes = fizetestype()
                        ujfizetes.arfolyam = adatbazis.mezo(sqlr2, "arfolyam").toDouble()
                        // A rate of 1 marks the base currency, rounded to App.alappenzkerek
                        // digits. Other currencies are rounded to 2 decimals.
                        if (ujfizetes.arfolyam == 1.0) {
                            ujfizetes.osszeg = Math.Round(adatbazis.mezo(sqlr2, "osszeg").toDouble(), App.alappenzkerek)
                        } else {
                            ujfizetes.osszeg = Math.Round(adatbazis.mezo(sqlr2, "osszeg").toDouble(), 2)
                        }
                        ujfizetes.penznem = adatbazis.mezo(sqlr2, "penznem").toDouble().toLong()
                        fizetoeszkozok.add(ujfizetes)
                    }
                }

                // Sums item totals and service charges per VAT rate. Each order line is rounded
                // before summing, so the totals match what was charged line by line.
                sqll2 = "SELECT SUM(szerviz) as szerviz, SUM(osszeg) as osszeg, rafaertek  FROM  (SELECT ROUND(IFNULL((rendeles.fizetett_ar * termek_db * IFNULL(asztal_rendeles.szervizdij,0 ) / 100 ), 0), " + App.alappenzkerek + ") as szerviz,  ROUND(IFNULL((rendeles.fizetett_ar * termek_db), 0), " + App.alappenzkerek + ") AS osszeg, rendeles.rafaertek FROM rendeles  JOIN asztal_rendeles ON asztalrendelesid = asztal_rendeles_id  WHERE munkanap_id = '" + App.aktmunkanap + "' AND storno_id IS NULL AND fizetve IS NOT NULL AND astorno_id IS NULL AND asztalrendelesid IN (" + oszeslezar + ")) t   GROUP BY rafaertek"
                adatbazis.ExecuteReader(db, sqll2).use { sqlr2 ->
                    while (sqlr2.moveToNext()) {
                        val osszeg = adatbazis.mezo(sqlr2, "osszeg").toDouble()
                        val szerviz = adatbazis.mezo(sqlr2, "szerviz").toDouble()
                        val afaertek = adatbazis.mezo(sqlr2, "rafaertek").toDouble()
                        szamlaosszeg += Math.Round(osszeg, App.alappenzkerek)
                        szamlaosszeg += Math.Round(szerviz, App.alappenzkerek)
                        // Each VAT rate becomes one collective line on the receipt. The service
                        // charge goes only into the VAT list, never into the item grid.
                        if (osszeg > 0) {
                            val ujafa = afabonttype(beall?.ertek("szernev") ?: "")
                            ujafa.szervizdije = 0
                            ujafa.afa_ertek = afaertek
                            ujafa.brutto = Math.Round(osszeg, App.alappenzkerek)
                            afalist.add(ujafa)
                            val ujtermek = termekgridtyp()
                            ujtermek.setAfa_ertek(afaertek)
                            ujtermek.setTermeknev_teljes("GYÜJTŐ " + prior_sz(afaertek))
                            ujtermek.setTermekdarab(1.0)
                            ujtermek.setTeljesar(Math.Round(osszeg, App.alappenzkerek))
                            ujtermek.setTermekar(Math.Round(osszeg, App.alappenzkerek))
                            fizetgrid.termekek.add(ujtermek)
                        }
                        if (szerviz > 0) {
                            val ujafa = afabonttype(beall?.ertek("szernev") ?: "")
                            ujafa.szervizdije = 1
                            ujafa.afa_ertek = afaertek
                            ujafa.brutto = Math.Round(szerviz, App.alappenzkerek)
                            afalist.add(ujafa)
                        }
                    }
                }
            }

            var kilep = 0

            // If any list is empty, the sale loop never runs, no sale is recorded and the result
            // stays null.
            if (afalist.size == 0) kilep = 1
            if (fizetoeszkozok.size == 0) kilep = 1
            if (fizetgrid.termekek.size == 0) kilep = 1

            while (kilep == 0) {
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem == 0L) {
                        fizetoeszkozok.get(i).osszeg = fizetoeszkozok.get(i).osszeg
                        if (fizetoeszkozok.get(i).penznem == 0L) {
                            // Base-currency payments are rounded to a multiple of 5: a remainder
                            // below 3 rounds down, otherwise up. For example, 1232 becomes 1230,
                            // and both 1233 and 1238 become 1235 and 1240.
                            val kerekitesosszeg = if (Math.Round(fizetoeszkozok.get(i).osszeg, App.alappenzkerek) % 5 < 3) -1 * fizetoeszkozok.get(i).osszeg % 5 else 5 - fizetoeszkozok.get(i).osszeg % 5
                            if (fizetoeszkozok.get(i).osszeg % 5 != 0.0) fizetoeszkozok.get(i).osszeg += kerekitesosszeg
                        }
                    }
                }

                // The expected total is the item prices plus every positive service charge.
                var totalosszeg = 0.0
                for (i in 0 until fizetgrid.termekek.size) {
                    totalosszeg += fizetgrid.termekek.get(i).termekarmod
                }
                for (i in 0 until afalist.size) {
                    if (afalist.get(i).szervizdije == 1 && afalist.get(i).brutto > 0.0) {
                        totalosszeg += afalist.get(i).brutto
                    }
                }
                var totalosszegek = 0.0
                // Stays 1 only when every payment is in the base currency.
                var csakforint = 1
                for (i in 0 until fizetoeszkozok.size) {
                    totalosszegek += fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam
                    if (fizetoeszkozok.get(i).penznem != 0L) {
                        csakforint = 0
                    }
                }
                // When the payments fall short, the first item priced above the shortfall is
                // lowered by 0.01 per step until it is covered. The step limit of 1000 caps the
                // cut at 10.00. If no item qualifies, the first item is used.
                if (totalosszegek < totalosszeg) {
                    var akttermek = 0
                    var megvan = 0
                    var i = 0
                    while (i < fizetgrid.termekek.size && megvan == 0) {
                        if (fizetgrid.termekek.get(i).termekarmod > totalosszeg - totalosszegek) {
                            megvan = 1
                            akttermek = i
                        }
                        i++
                    }
                    var proba = 0
                    while (totalosszegek < totalosszeg && proba < 1000) {
                        if (fizetgrid.termekek.get(akttermek).termekarmod > 0) {
                            fizetgrid.termekek.get(akttermek).termekar -= 0.01
                            totalosszeg -= 0.01
                        } else break
                        proba++
                    }
                } else if (csakforint == 0 && totalosszegek > totalosszeg) {
                    var kulonbseg = totalosszegek - totalosszeg
                    var i = 0
                    while (i < fizetoeszkozok.size && kulonbseg > 0.0) {
                        if (fizetoeszkozok.get(i).penznem != 0L && fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam > kulonbseg) {
                            if (fizetoeszkozok.get(i).arfolyam == 1.0) {
                                fizetoeszkozok.get(i).osszeg = fizetoeszkozok.get(i).osszeg - kulonbseg
                            } else {
                                fizetoeszkozok.get(i).osszeg = Math.Round(fizetoeszkozok.get(i).osszeg - kulonbseg / fizetoeszkozok.get(i).arfolyam, 2)
                            }
                            kulonbseg = 0.0
                            if (fizetoeszkozok.get(i).osszeg <= 0.0) {
                                fizetoeszkozok.removeAt(i)
                            }
                        } else if (fizetoeszkozok.get(i).penznem != 0L && fizetoeszkozok.get(i).osszeg * fizetoeszkozok.get(i).arfolyam == kulonbseg) {
                            kulonbseg = 0.0
                            fizetoeszkozok.removeAt(i)
                        }
                        i++
                    }
                }
                // Builds a list with foreign payments first and base-currency payments after.
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem != 0L) {
                        fizetoeszkozok2.add(fizetoeszkozok.get(i))
                    }
                }
                for (i in 0 until fizetoeszkozok.size) {
                    if (fizetoeszkozok.get(i).penznem == 0L) {
                        fizetoeszkozok2.add(fizetoeszkozok.get(i))
                    }
                }
                // The sale is retried while it fails and the register reports that a retry is
                // possible (ujra not 0).
                prvalasz = eladas(fizetgrid, fizetoeszkozok, afalist, szamlaosszeg, "", 0.0, 0.0, "", 1, ArrayList(), 0.0, null, 0, null, null)
                if (prvalasz.siker == 1) {
                    kilep = 1
                } else if (prvalasz.ujra == 0) {
                    kilep = 1
                }
            }
            // The day is closed after the attempt whether or not the sale succeeded.
            if (!oszeslezar.equals("")) {
                napzaras()
            }

            if (prvalasz != null && prvalasz.siker == 1 && !oszeslezar.equals("")) {
                // Storing the transaction number stops these orders from matching the selection
                // above again. The sync flag moves 1 to 2 and 3 to 4, and keeps 2, 4 and null. Any
                // other value becomes null, because the CASE has no ELSE.
                val sqll3 = "UPDATE rendeles_szamlak SET syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END, prior_tranzakcioszam = ? WHERE sz_asztal_rendeles_id IN (" + oszeslezar + ")"
                db.transaction {
                    adatbazis.ExecuteNonQuery(db, sqll3, prvalasz.transzam)
                }
            }
        } catch (ex: Exception) {
            // Failures are only logged. The caller receives whatever result was reached, possibly
            // null.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
    }
    return prvalasz;
}

/**
 * Returns an empty string when there are no settings or the key has no value.
 */
private fun settingOrEmpty(beall: FruitBeallitas?, kulcs: String): String = beall?.ertek(kulcs) ?: ""
