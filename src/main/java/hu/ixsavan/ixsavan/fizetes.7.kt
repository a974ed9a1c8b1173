package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

// This file shows one part of the fizetes class: the prepaid-receipt click handling,
// the helper that moves the lines of a partial prepaid receipt to a new table order,
// the splitting of a discount over the lines, and closing the payment.
// Members used here but declared in other parts of the class:
//   private val b: FruitBeallitas
//   val aktivgomb: Int
//   val visszajaroaktiv: Boolean
//   private fun afanevek(afa: List<afabonttype>)
//   var elonyugtafut: Boolean
//   class fizetendotype
//   class penznemtype
class fizetes {
    private val felulet: termekfelutes
    private var fizetgrid: List<termekgridtyp_alap>
    private var fizetendoosszeg = 0.0
    private var fizetendoosszeg_total = 0.0
    private var reszfizetes = 0
    private var sikeresfizetes = 0

    private val afalist: SnapshotStateList<afabonttype>
    private val fizetendolist: SnapshotStateList<fizetendotype>
    private val fizeteslist: SnapshotStateList<fizetestype>
    private val penzgombok: SnapshotStateList<penznemtype>

    private val kerek:           MidpointRounding

    private fun reszelonyugtaasztal(DB2: SQLiteDatabase, elonyugta_penznem: Long?): Long? {
        val fm = globals.forgalommezok ?: return null
        // Changed rows are flagged for upload again: 1 becomes 2 and 3 becomes 4, while 2, 4 and
        // null keep their value.
        val syncfelcase = "syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null THEN null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"

        // The new order id is the next value of the local counter; it is written back to szinkron
        // inside the transaction and to the in-memory counter only after commit.
        val ujid = fm.asztal_rendeles + 1

        val mezok = ArrayList<String>()
        // The column list is read from the table itself, so every column not overridden below is
        // copied unchanged from the source order.
        adatbazis.Companion.ExecuteReader(DB2, "PRAGMA table_info(asztal_rendeles)").use {
            while (it.moveToNext())
                mezok.add(adatbazis.Companion.mezo(it, "name"))
        }
        val ertekek = mezok.map {
            when (it) {
                "asztalrendelesid" -> "?"
                "rendeles_user_id" -> globals.userid.toString()
                "gep_id" -> App.gepid.toString()
                "munkanap_id" -> App.aktmunkanap.toString()
                "vegeido" -> "NULL"
                "status" -> "1"
                "helyszin_id" -> App.helyszin.toString()
                "syncfel" -> "NULL"
                "elonyugta_penznem" -> elonyugta_penznem?.toString() ?: "NULL"
                "elonyugta_nyomdb" -> "1"
                "zaras_osszeg",
                "zaras_borravalo",
                "zaras_kedvezmeny",
                "zaras_szervizdij",
                "astorno_id" -> "NULL"
                else -> it
            }
        }

        DB2.beginTransaction()
        try {
            // The first placeholder is the new id in the SELECT list, the second selects the order
            // being split.
            adatbazis.Companion.ExecuteNonQuery(
                DB2,
                "INSERT INTO asztal_rendeles (" + mezok.joinToString(",") + ") SELECT " + ertekek.joinToString(",") + " FROM asztal_rendeles WHERE asztalrendelesid = ?", ujid, felulet.asztalrendelesid)

            // Every line now being paid moves to the new order together with its modifiers.
            for (t in fizetgrid) {
                adatbazis.Companion.ExecuteNonQuery(DB2, "UPDATE rendeles SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendelesid = ?", ujid, t.rendelesid)
                adatbazis.Companion.ExecuteNonQuery(DB2, "UPDATE rendeles_modositok SET " + syncfelcase + ", asztal_rendeles_id = ? WHERE rendeles_id = ?", ujid, t.rendelesid)
            }
            DB2.execSQL("UPDATE szinkron SET asztal_rendeles = '" + ujid + "'")
            DB2.setTransactionSuccessful()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
            // On failure the transaction is rolled back and null is returned, so the caller
            // abandons the receipt.
            return null
        } finally {
            DB2.endTransaction()
        }

        // The in-memory counter is raised only after a successful commit, keeping it in step with
        // the szinkron row.
        fm.asztal_rendeles = ujid
        return ujid
    }

    /**
     * Lowers termekar on the given lines in place; callers pass a copy so the on-screen grid stays
     * unchanged.
     */
    private fun osszegkedvezmenyelosztas(grid: List<termekgridtyp_alap>, osszegkedvezmeny: Double) {
        var osszeg_total = 0.0
        var utolsofizetostermek = -1
        grid.withIndex().forEach { (j, t) ->
            if ((t.menu_id == null || t.menu_id == t.rendelesid) && t.termekarmod > 0.0) {
                if (t.kapkedvez == 1) utolsofizetostermek = j
                osszeg_total += Math.Round(t.termekarmod * t.termekdarab, App.alappenzkerek, kerek)
            }
        }
        // The discount is only split when it is positive and does not exceed the payable total of
        // the top-level, positively priced lines.
        if (osszeg_total < osszegkedvezmeny || osszeg_total == 0.0 || osszegkedvezmeny <= 0.0) return

        var csokkentestotal = 0.0
        grid.withIndex().forEach { (j, t) ->
            if (t.kapkedvez == 1 && (t.menu_id == null || t.menu_id == t.rendelesid)) {
                if (j == utolsofizetostermek)
                    // The last discountable line takes whatever is left after the rounded shares,
                    // so the reductions add up exactly to osszegkedvezmeny.
                    t.termekar = t.termekar - (osszegkedvezmeny - csokkentestotal) / t.termekdarab
                else {
                    // Proportional share of the discount for one line, rounded to whole units;
                    // e.g. line value 3000 of a 10000 total with a 1000 discount gives 300.
                    val csokkentes = Math.Round(t.termekarmod * osszegkedvezmeny * t.termekdarab / osszeg_total, 0)
                    csokkentestotal += csokkentes
                    t.termekar = t.termekar - csokkentes / t.termekdarab
                }
            }
        }
    }

    fun elonyugta_Click() {
        try {
            if (jogos.elonyugta != 0 && !elonyugtafut) {
                // The active button is ignored when it is the discount entry, which is marked by
                // the penznem -1000000.
                val akt = penzgombok.getOrNull(aktivgomb)?.takeIf { it.fizetoeszkozid != -1000000L }
                val DB2 = adatbazis.Companion.kapcsolat()
                val reszelonyugta = reszfizetes == 1 && b.ertek("elonyugta_zaras") != "0" // részfizetésnél az előnyugta új asztal_rendelés rekordot kap
                var nyugtaasztalrendelesid = felulet.asztalrendelesid
                if (reszelonyugta)
                    // For a partial prepaid receipt a new order record receives the paid lines; if
                    // creating it fails, nothing is printed.
                    nyugtaasztalrendelesid = reszelonyugtaasztal(DB2, akt?.fizetoeszkozid) ?: return
                else {
                    // With setting value 1 the order is also set to status 1; the print counter is
                    // incremented either way.
                    val statusz = if (b.ertek("elonyugta_zaras") == "1") ", status = 1" else ""
                    adatbazis.Companion.ExecuteNonQuery(
                        DB2,
                        "UPDATE asztal_rendeles SET syncfel = CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null THEN null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END" + statusz + ", elonyugta_penznem = ?, elonyugta_nyomdb = IFNULL(elonyugta_nyomdb, 0) + 1 WHERE asztalrendelesid = ?",
                        akt?.fizetoeszkozid, felulet.asztalrendelesid)
                }
                var afalist3 = afalist.toList()
                val kerekitesosszeg = fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
                val fizetoeszkozok = ArrayList<fizetestype>()
                var van_vip_fizetes = 0.0
                var osszegkedvezmeny = 0.0
                fizeteslist.forEach { fz ->
                    if (fz.penznem == -1000000L) osszegkedvezmeny += fz.osszeg
                    else {
                        fizetoeszkozok.add(fz)
                        if (fz.penznem == 2L) van_vip_fizetes += fz.osszeg
                    }
                }
                // With no payment entered yet, the receipt shows the full amount in the active
                // currency.
                if (fizetoeszkozok.isEmpty() && akt != null) {
                    val uj = fizetestype()
                    uj.osszeg = Math.Round(fizetendoosszeg_total / akt.arfolyam, 2)
                    // Rounds up by 0.01 steps until the converted amount covers the total after
                    // base-currency rounding, e.g. 10000 at rate 385 gives 25.97 and then 25.98.
                    while (Math.Round(uj.osszeg * akt.arfolyam, App.alappenzkerek) < fizetendoosszeg_total) uj.osszeg += 0.01
                    uj.hosszunev = akt.hosszunev + ":"
                    uj.rovidnev = akt.rovidnev
                    uj.penznem = akt.fizetoeszkozid
                    uj.arfolyam = akt.arfolyam
                    fizetoeszkozok.add(uj)
                }
                val szervizek = afalist3.filter { it.szervizdije == 1 }
                val aktszervizdij = szervizek.sumOf { it.brutto }
                var nyugtagrid = fizetgrid
                if (osszegkedvezmeny > 0) {
                    // Clones the lines so the discount split changes only the printed receipt,
                    // then recomputes the VAT breakdown from them.
                    nyugtagrid = fizetgrid.map { it.Clone() }
                    osszegkedvezmenyelosztas(nyugtagrid, osszegkedvezmeny)
                    hu.ixsavan.ixsavan.tableload.globals.afabontas(nyugtagrid, felulet.aktszerviz, aktszervizdij, if (b.ertek("afaosszevonas") == "1") 1 else 0, App.alappenzkerek, b.ertek("szernev"), b.ertek("szervizafa"), b.ertek("elvitelszerviz"))?.let {
                        afanevek(it)
                        afalist3 = it
                    }
                }
                var akny = if (b.ertek("aktivnyelvek").split(',').size >= 2) {
                    b.ertek("szamlanyelv").toIntOrNull() ?: 1
                } else 0
                // Language 1 together with a receipt language of 1 means a single-language
                // receipt.
                if (App.aktnyelv == 1 && akny == 1) akny = 0
                val szamlaosszeg = fizetendoosszeg + kerekitesosszeg - osszegkedvezmeny
                val visszajaro = if (visszajaroaktiv) 1 else 0
                // A quick-sale table has the id of the device id times -100; no
                // end-of-prepaid-receipt step follows for it.
                val gyors = felulet.asztal_id == App.gepid * -100L
                // These values are captured now because printing runs on another thread.
                val asztalrendelesid = felulet.asztalrendelesid
                val szamlakid = (globals.forgalommezok?.rendeles_szamlak ?: 0L) + 1L
                val asztalnev = felulet.asztalnev

                // Blocks a second click until the printing thread has finished.
                elonyugtafut = true

                felulet.nyomtatasfolyamatban = true

                Thread({
                    try {
                        konyhanyomtato.konyhanyomtato(
                            felulet,
                            asztalrendelesid,
                            "",
                            false,
                            false,
                            asztalnev,
                            false,
                            felulet.asztal_id)

                        szamlanyomtatas(
                            felulet,
                            nyugtaasztalrendelesid,
                            szamlakid,
                            DB2,
                            afalist3,
                            nyugtagrid,
                            App.Companion.szava("ELŐNYUGTA"),
                            "",
                            kerekitesosszeg,
                            felulet.aktszerviz,
                            0.0,
                            0,
                            akny,
                            0,
                            fizetoeszkozok,
                            szamlaosszeg,
                            van_vip_fizetes,
                            0.0,
                            visszajaro,
                            aktszervizdij,
                            null,
                            felulet.asztal_id,
                            asztalnev,
                            felulet.viptipus,
                            0
                        )
                    }
                    catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                    // State is reset on the UI thread whether printing succeeded or failed.
                    felulet.runOnUiThread {
                        elonyugtafut = false
                        felulet.nyomtatasfolyamatban = false
                        if (reszelonyugta) {
                            sikeresfizetes = 3
                            felulet.reszelonyugta_vege()
                        } else {
                            if (!gyors) {
                                sikeresfizetes = 2
                                felulet.elonyugta_vege()
                            }
                        }
                    }
                }, "elonyugta").start()
            }
        }
        catch (ex: Exception) {
            // An exception before the thread starts must release the click guard, or the button
            // would stay locked.
            elonyugtafut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun bezar() {
        sikeresfizetes = 0
        felulet.fizetesform = null
        felulet.fizetes_bezarva()
    }
}
