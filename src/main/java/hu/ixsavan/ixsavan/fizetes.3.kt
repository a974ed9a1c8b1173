package hu.ixsavan.ixsavan

import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

/**
 * Payment form state for one table order in f. Writes its results into the shared penzgombok and
 * fizeteslist lists held by the caller.
 */
class fizetes(
    private val f: termekfelutes,
    private val nyelvek: szamlanyelvek,
    private val penzgombok: SnapshotStateList<penznemtype?>,
    private val osszegkedvgomb: Int,
    private val fizeteslist: SnapshotStateList<fizetestype>
) {
    private var fizetve: Int = 0
    private var fizetendoosszeg: Double = 0.0
    private var fizetgrid: List<termekgridtyp_alap>? = null
    private var kuponkedvezmeny: Double = 0.0
    private var kerekitesvissza: Double = 0.0
    private var sikeresfizetes: Int = 0
    private var elvaltborravalo: Double = 0.0
    private var vipegyenlegertek: Double = 0.0
    private var viplimitertek: Double = 0.0

    fun feltolt() {
        try {
            fizetve = 0
            kerekitesvissza = 0.0
            sikeresfizetes = 0

            fizetosszeg = ""

            // Kioszkon mar kifizetett rendeles eseten annak fizetoeszkoze
            var kivanFizetve: fizetestype? = null

            val db = adatbazis.kapcsolat()
            adatbazis.ExecuteReader(
                db,
                "SELECT IFNULL(kiosk_fizetve, 0) as kiosk_fizetve, IFNULL(elonyugta_penznem, 0) as elonyugta_penznem, hosszunev, rovidnev, IFNULL(alappenznem, 0) as alappenznem, IFNULL(arfolyam, 1) as arfolyam FROM asztal_rendeles " +
                        " LEFT JOIN fizetoeszkoz ON fizetoeszkozid = IFNULL(elonyugta_penznem, 0) " +
                        " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.munkanap_id = ? AND fizetoeszkoz_id = fizetoeszkozid " +
                        "WHERE asztalrendelesid = ?",
                App.aktmunkanap, f.asztalrendelesid
            ).use { c ->
                while (c.moveToNext()) {
                    fizetve = adatbazis.mezo(c, "kiosk_fizetve").toDoubleOrNull()?.toInt() ?: 0
                    if (fizetve == 1) {
                        var k = fizetestype()
                        k.hosszunev = App.ekezetconvert(adatbazis.mezo(c, "hosszunev"))
                        k.rovidnev = App.ekezetconvert(adatbazis.mezo(c, "rovidnev"))
                        k.penznem = adatbazis.mezo(c, "elonyugta_penznem").toDoubleOrNull()?.toLong() ?: 0L
                        k.alappenznem = adatbazis.mezo(c, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                        k.arfolyam = adatbazis.mezo(c, "arfolyam").replace(',', '.').toDoubleOrNull() ?: 1.0
                        kivanFizetve = k
                    }
                }
            }
            val gyorsgomb = b.ertek("gyorsgomb").split(',')
            // A 11 gyorsgomb uritese
            for (i in 0..10) {
                penzgombok[i] = null
            }
            adatbazis.ExecuteReader(
                db,
                "SELECT fizetoeszkozid, hosszunev, rovidnev, rnev, arfolyam, IFNULL(alappenznem, 0) as alappenznem FROM fizetoeszkoz " +
                        " LEFT JOIN munkanap_arfolyam ON munkanap_arfolyam.fizetoeszkoz_id = fizetoeszkoz.fizetoeszkozid AND munkanap_id = ?",
                App.aktmunkanap
            ).use { c ->
                while (c.moveToNext()) {
                    val id = adatbazis.mezo(c, "fizetoeszkozid").toDoubleOrNull()?.toLong() ?: continue
                    val alappenznem = adatbazis.mezo(c, "alappenznem").toDoubleOrNull()?.toInt() ?: 0
                    // Arfolyam nelkul csak a felsorolt fizetoeszkozok es az alappenznemek maradnak
                    val arfolyamindex = c.getColumnIndex("arfolyam")
                    val nincsarfolyam = if (arfolyamindex >= 0) c.isNull(arfolyamindex) else true
                    // A payment method with no exchange rate for the current workday is dropped,
                    // unless its id is in this fixed list or it is a base currency (alappenznem
                    // 1). Those kept get rate 1.0.
                    if (nincsarfolyam && (id != 0L) && (id != 1L) && (id != 2L) &&
                        (id != 5L) && (id != 6L) && (id != 7L) && (id != 8L) &&
                        (id != 10L) && (alappenznem != 1)
                    ) continue
                    val arfolyam = if (nincsarfolyam) 1.0 else (c.getString(arfolyamindex).replace(',', '.').toDoubleOrNull() ?: 1.0)
                    val p = penznemtype(
                        id,
                        App.ekezetconvert(adatbazis.mezo(c, "hosszunev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rovidnev")),
                        App.ekezetconvert(adatbazis.mezo(c, "rnev")),
                        arfolyam,
                        alappenznem,
                        tamogatott(id, alappenznem)
                    )
                    // Gyorsgomb beallitas szerint
                    for (i in gyorsgomb.indices) {
                        // Only the first 11 quick-button settings are used, matching the 11 slots
                        // cleared above. Extra entries in the setting are ignored.
                        if (i >= 11) break // Max 11 gomb lehet
                        if (gyorsgomb[i].trim() == id.toString()) {
                            penzgombok[i] = p
                        }
                    }
                }
            }
            // Az osszegkedvgomb helyere kerul az osszegszeru kedvezmeny
            penzgombok[osszegkedvgomb] = penznemtype(-1000000, "Összegszerű kedvezmény", "Ft", "Ft", 1.0, 0)
            // Aktiv gomb: a 0 azonositoju fizetoeszkoz, ha nincs ilyen, akkor az elso tamogatott gomb
            val ftindex = penzgombok.indexOfFirst { it?.fizetoeszkozid == 0L }
            aktivgomb = if (ftindex != -1) {
                ftindex
            } else {
                (0 until osszegkedvgomb).firstOrNull { penzgombok[it]?.tamogatott == true } ?: -1
            }
            // VIP egyenleg betoltese hattérbe
            vipegyenlegszoveg = ""
            viplimitszoveg = ""
            vipegyenlegertek = 0.0
            viplimitertek = 0.0
            // The balance is only looked up for VIP type 0 with a real VIP id. Otherwise the texts
            // and values stay cleared.
            if (f.viptipus == 0L && f.vip_id != -1L) {
                getvipegyenleg(f.vip_id)
            }
            elvitelaktiv = f.aktivelvitel == 1
            zaszlokfeltolt()
            elvborszaz = 0
            elvaltborravalo = 0.0
            elvborlathato = false
            borravalogomblathato = b.ertek("csakborravalo") == "2"
            // With csakborravalo "2" the tip button is shown and the visszajaro setting picks the
            // initial state. Otherwise any value but "0" turns it on.
            if (borravalogomblathato) borravalogomg_Click(b.ertek("visszajaro") == "1", false)
            else borravalogomg_Click(b.ertek("csakborravalo") != "0", false)
            // számlalista feltöltése
            szamlalistafeltolt()

            // Kioszkon mar kifizetett rendelesnel a fizetes bekerul a listaba
            if (fizetve == 1) {
                val k = kivanFizetve
                if (k != null) {
                    // The prepaid kiosk payment covers what is left after the coupon, converted to
                    // its own currency. For example, 5000 due, 500 coupon and rate 300 gives 4500
                    // / 300 = 15.
                    val fennmarad = fizetendoosszeg - kuponkedvezmeny
                    k.osszeg = fennmarad / k.arfolyam
                    fizeteslist.add(k)
                    kijeloltsor = 0
                    vegosszegkitesz()
                    fizetesosszeg = fennmarad
                    valtozas++
                }
            }
        } catch (ex: Exception) {
            // On any load error the form is detached from f, so the caller has to treat a null
            // fizetesform as a failed load.
            globals.hiba(ex.message + globals.stacktrace(ex))
            App.uzenet(f, App.szava("Hiba az asztal betöltése közben!"), null)
            f.fizetesform = null
        }
    }

    // Aszinkron lekérdezés a VIP egyenlegéről
    private fun getvipegyenleg(vipid: Long) {
        // The VIP balance is fetched off the UI thread. The values are only written back inside
        // runOnUiThread, so the fields are only touched on the UI thread.
        Thread({
            try {
                val vipegyen = App.vipegyenleg(vipid)
                f.runOnUiThread {
                    // A válasz idejére a VIP vagy a fizetési form már más lehet,
                    // ezért csak akkor írjuk be, ha még ugyanarra vonatkozik
                    if (vipegyen != null && vipegyen.vipid == f.vip_id && f.fizetesform === this) {
                        vipegyenlegertek = vipegyen.egyenleg
                        vipegyenlegszoveg = Math.ToString(vipegyen.egyenleg)
                        viplimitertek = if (vipegyen.leemeet > 0.0) vipegyen.leemeet else 0.0
                        viplimitszoveg = if (vipegyen.leemeet > 0.0) Math.ToString(vipegyen.leemeet) else ""
                    }
                }
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            }
        }, "getvipegyenleg").start()
    }

    private fun zaszlokfeltolt() = nyelvek.feltolt()

    fun nyelv_Click(nyelv: Int) {
        if (nyelv == aktivnyelv) return
        aktivnyelv = nyelv
        szamlalistafeltolt(true)
    }

    // A számla nyelve
    fun szamlanyelv(): Int = nyelvek.szamlanyelv()

    private fun sz(szo: String): String = nyelvek.sz(szo)

    private fun forditas(tabla: String, id: Long): String = nyelvek.forditas(tabla, id)

    private fun tetelnev(t: termekgridtyp_alap): String = nyelvek.tetelnev(t)

    // Borravaló százalékának váltása, 0 és 20 között
    fun elvbor_valt(szazalek: Int) {
        elvborszaz = szazalek.coerceIn(0, 20)
        // The tip is a percentage of the amount after the coupon. For example, 10000 due, 1000
        // coupon at 10% gives 900, rounded to App.alappenzkerek.
        elvaltborravalo = if (elvborszaz == 0) 0.0 else Math.Round((fizetendoosszeg - kuponkedvezmeny) * elvborszaz / 100.0, App.alappenzkerek)
        // The self-assignment runs the setter again, so values that depend on the new tip are
        // recalculated.
        fizetesosszeg = fizetesosszeg // újrabeállítás a setteren keresztül
        valtozas++
    }

    // Elvitel kapcsolo: minden tetelnel tarifaatmenetistop = 1, majd a szamlalista ujratoltese
    fun elvitelgomb_Click() {
        try {
            f.elvitelmind(!elvitelaktiv)
            elvitelaktiv = f.aktivelvitel == 1
            val uj = ArrayList<termekgridtyp_alap>()
            for (g in f.termekgrid) {
                for (t in g.termekek) {
                    // Every item gets tarifaatmenetistop = 1 when takeaway is toggled, and the
                    // flat list becomes the new billing grid.
                    t.tarifaatmenetistop = 1
                    uj.add(t)
                }
            }
            fizetgrid = uj
            szamlalistafeltolt(true)
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
    }

}
