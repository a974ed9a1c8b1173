package hu.ixsavan.ixsavan

import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype

/**
 * VIP fizetés képernyő: a fizetési sorok bevitele, a borravaló, valamint a számla
 * és a nyugta kezelése.
 */
class vipfizetes(
    AValaszto: FruitForm,
    private val kesz: () -> Unit,
    private val penzgombok: SnapshotStateList<fizetes.penznemtype>,
    private val fizeteslist: SnapshotStateList<fizetestype>,
    val afalist: SnapshotStateList<afabonttype>,
    private val fizetendolist: SnapshotStateList<fizetes.fizetendotype>
) {
    private val ablak: FruitForm = AValaszto

    /** Fizetendő összeg */
    private var fizetendoosszeg = 0.0
    /** Nem kerekített fizetendő összeg */
    private var fizetendoosszeg_total = 0.0

    private class nyomtatasadat(
        val afalist: List<afabonttype>,
        val fizetendoosszeg: Double,
        val fizetendoosszeg_total: Double,
        val kerekites: Double
    )

    private class rendezesvalasz {
        var sikeres = false
        var valtozas = false
        var uzenet = ""
    }

    private fun fizetesgrid_SelectionChange() {
        val sor = fizeteslist.getOrNull(kijeloltsor)
        if (sor == null) {
            fizetosszeg = ""
            return
        }
        fizetosszeg = hu.ixsavan.ixsavan.tableload.Math.ToString(sor.osszeg).replace('.', ',')
        if (aktpenznem()?.fizetoeszkozid != sor.penznem) {
            // a grid sora szinkronban a gombokkal: a megfelelő pénznemre állunk
            val g = penzgombok.indexOfFirst { it != null && it.fizetoeszkozid == sor.penznem }
            if (g != -1) aktivgomb = g
        }
    }

    private fun fizetesgridfrissit() {
        val akt = aktpenznem() ?: return
        var sor = fizeteslist.getOrNull(kijeloltsor)
        if (sor == null) {
            // When no row is selected, the first keypress creates a new row in the active currency
            // and selects it, so the following keys edit that same row.
            sor = fizetestype().also {
                it.osszeg = szamertek()
                it.hosszunev = akt.hosszunev + ":"
                it.rovidnev = akt.rovidnev
                it.penznem = akt.fizetoeszkozid
                it.alappenznem = akt.alappenznem
                it.arfolyam = akt.arfolyam
            }
            fizeteslist.add(sor)
            kijeloltsor = fizeteslist.size - 1
        } else {
            sor.osszeg = szamertek()
        }
        var fizetett = 0.0
        for (fz in fizeteslist)
            // Each row is converted to the base currency and rounded one by one before adding, so
            // the total equals the sum of the rounded row values. For example, 10 at a rate of
            // 395.5 gives 3955.
            fizetett += hu.ixsavan.ixsavan.tableload.Math.Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
        vegosszegkitesz()
        fizetesosszeg = fizetett
        valtozas++
    }

    fun szam1_Click(szam: String) {
        if (fut) return
        // A leading zero is ignored, so the amount cannot start with 0.
        if (szam == "0" && fizetosszeg == "") return
        fizetosszeg += szam
        fizetesgridfrissit()
    }

    fun szam00_Click() {
        if (fut) return
        if (fizetosszeg != "") {
            fizetosszeg += "00"
            fizetesgridfrissit()
        }
    }

    fun tizedes_Click() {
        if (fut) return
        if (!(fizetosszeg.contains(',') || fizetosszeg.contains('.'))) {
            fizetosszeg += ","
            fizetesgridfrissit()
        }
    }

    fun vissza_Click() {
        if (fut) return
        if (fizetosszeg != "") {
            fizetosszeg = fizetosszeg.substring(0, fizetosszeg.length - 1)
            fizetesgridfrissit()
        }
    }

    /** A kijelölt sor törlése */
    fun nagygomb_Click() {
        if (fut) return
        val i = kijeloltsor
        if (i < 0 || i >= fizeteslist.size) return
        // The selection is cleared before the removal so that SelectionChange empties the input
        // field instead of pointing at a shifted row.
        kijeloltsor = -1
        fizeteslist.removeAt(i)
        var fizetett = 0.0
        for (fz in fizeteslist)
            fizetett += hu.ixsavan.ixsavan.tableload.Math.Round(fz.arfolyam * fz.osszeg, App.alappenzkerek)
        fizetesosszeg = fizetett
        fizetesgrid_SelectionChange()
        vegosszegkitesz()
        valtozas++
    }

    /** Visszajáró/borravaló mód váltása; mentes esetén a beállítás el is mentődik. */
    fun borravalogomg_Click(visszajaro: Boolean, mentes: Boolean = true) {
        visszajaroaktiv = visszajaro
        borravalocimke = App.szava(if (visszajaro) "Visszajáró:" else "Borravaló:")
        val ertek = if (visszajaro) "1" else "0"
        // The database is written only when the value really changed and mentes is true, so
        // restoring the mode at startup with mentes false does not write it again.
        if (mentes && b.ertek("visszajaro") != ertek) {
            // frissitjuk a memoriaban tartott beallitasokat is
            (b as MutableMap<String, String>)["visszajaro"] = ertek
            try {
                adatbazis.ExecuteNonQuery(adatbazis.kapcsolat(),
                    "UPDATE settings SET modo = 1, value = ? WHERE var = 'visszajaro'", ertek)
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        }
    }

    fun bezar() {
        if (fut) return
        lathato = false
        kesz()
    }

    private fun priorszamla(): Boolean =
        setOf("3", "6", "11", "14", "15").contains(b.ertek("penztartipus"))
            && b.ertek("vonalkodpenztarport") != ""

    fun szamlalathato(): Boolean = priorszamla() || b.ertek("szamlazzhu") != ""

    fun szamla_Click() {
        try {
            if (fut || prioszamlaablak != null || szamlazzablak != null) return
            if (!nagyfizetenabled || fizeteslist.isEmpty()) return
            priorszamlatorles()
            val atutalas = szamlazz.atutalase(fizeteslist.map { it.penznem })
            // Bank transfer payments always go through the szamlazz.hu invoice. Otherwise it is
            // used only when the configured cash register type has no invoice printing of its own.
            if (b.ertek("szamlazzhu") != "" && (atutalas || !priorszamla())) {
                szamlazzablak = szamlazzhuszamla(ablak, atutalas) { s ->
                    szamlazzablak = null
                    if (s == null) return@szamlazzhuszamla
                    s.adatokba()
                    // After the invoice data is filled in, the payment continues with szamla=true,
                    // so the invoice data just stored is not deleted by priorszamlatorles.
                    nagyfizet_Click(true)
                }
                return
            }
            prioszamlaablak = prioszamla(ablak) { p ->
                prioszamlaablak = null
                if (p == null) return@prioszamla
                priorszamlaadatok.adoszam = p.adoszam.trim()
                priorszamlaadatok.nev = p.nev.trim()
                priorszamlaadatok.varos = p.varos.trim()
                priorszamlaadatok.utca = p.utca.trim()
                priorszamlaadatok.hazszam = p.hazszam.trim()
                priorszamlaadatok.ira = p.ira.trim()
                nagyfizet_Click(true)
            }
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun elonyugta_Click() {
        try {
            if (fut) return
            val nyomtatando = nyomtatasadat(
                afalist.toList(), fizetendoosszeg, fizetendoosszeg_total,
                fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
            )
            // Printing runs on its own thread so the UI does not wait for the printer; errors are
            // only logged.
            Thread({
                try {
                    szamlanyomtatas(nyomtatando)
                } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
            }, "vipelonyugta").start()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    fun nagyfizet_Click(szamla: Boolean = false) {
        try {
            if (fut) return
            // Without an invoice request, any invoice data left from an earlier attempt is deleted
            // so that it does not end up on this receipt.
            if (!szamla) priorszamlatorles()
            if (!nagyfizetenabled || fizeteslist.isEmpty()) return
            val maxfiz = globals.maxfiz
            if (maxfiz != null && fizetendoosszeg > maxfiz) {
                App.uzenet(ablak, App.szava("Nincs jogosultsága ekkora összeghez!"), null)
                return
            }
            // The tip is the paid amount in the base currency minus the amount due. The checks
            // below skip it when the change mode is active or the customer donation setting is on.
            val borravaloosszeg = fizetesosszeg - fizetendoosszeg
            val adomany = b.ertek("vevoadomany") == "1"
            // The 400% check comes before the 20% check because it stops the payment outright,
            // while the 20% check only asks for confirmation. For example, with 1000 due and 6000
            // paid the tip is 5000, which is more than 4000, so the payment is refused.
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 4 && !visszajaroaktiv && !adomany) {
                App.uzenet(ablak, App.szava("A borravaló több mint 400%!"), null)
                return
            }
            if (fizetendoosszeg > 0.0 && borravaloosszeg > fizetendoosszeg * 0.2 && !visszajaroaktiv && !adomany) {
                // megerősítés után folytatódik a fizetés
                App.uzenet(ablak, App.szava("A borravaló több mint 20%!"), msgtipus.IgenNem) { valasz: Int ->
                    if (valasz == 1) nagyfizet_vege()
                }
                return
            }
            nagyfizet_vege()
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

    private fun nagyfizet_vege() {
        if (fut) return
        // fut is set before the work starts and cleared only on the UI thread after the worker
        // thread finishes, or in the catch below, so every click handler that checks fut stays
        // blocked while the settlement runs.
        fut = true
        try {
            // The payment rows are copied into new objects before the thread starts, so later
            // edits to the list on the UI thread cannot change what rendezes receives.
            val fizetesek = fizeteslist.map { fz ->
                fizetestype().also {
                    it.penznem = fz.penznem
                    it.osszeg = fz.osszeg
                    it.arfolyam = fz.arfolyam
                    it.hosszunev = fz.hosszunev
                    it.rovidnev = fz.rovidnev
                    it.alappenznem = fz.alappenznem
                }
            }
            // The print data is also built here on the UI thread, with afalist copied through
            // toList(), so printing uses the totals as they were at the moment of confirmation.
            val nyomtatando = nyomtatasadat(
                afalist.toList(), fizetendoosszeg, fizetendoosszeg_total,
                fizetendolist.firstOrNull { it.kerekites == 1 }?.fizetendoosszege ?: 0.0
            )
            Thread({
                val r = rendezes(fizetesek)
                priorszamlatorles()
                if (r.sikeres) {
                    try {
                        szamlanyomtatas(nyomtatando)
                    } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
                }
                ablak.runOnUiThread {
                    fut = false
                    if (r.uzenet != "") App.uzenet(ablak, r.uzenet, null)
                    // The screen closes when the settlement succeeded or when it reports a change,
                    // so a partly applied result is not left open for a second payment.
                    if (r.sikeres || r.valtozas) {
                        lathato = false
                        kesz()
                    }
                }
            }, "vipfizetes_rendezes").start()
        } catch (ex: Exception) {
            fut = false
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

}
