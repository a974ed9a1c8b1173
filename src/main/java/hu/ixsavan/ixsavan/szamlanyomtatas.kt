/*
 * Builds the receipt content from the payable items and hands it to szamlakepnyomtatas, which does
 * the printing. It also provides helpers used around receipts: filling in template markers in
 * header and footer texts, and merging VAT breakdown rows by rate.
 */
package hu.ixsavan.ixsavan

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Nyugta / előnyugta nyomtatása a gép számlanyomtatójára a fizetendő tételekből: a számlakép, az ÁFA-bontás
 * és a végösszeg sorok ugyanabban a formában készülnek, ahogy a rendeles_szamlak-ba kerülnek (tétel:
 * menü~darab x~100~teljes ár~név, ÁFA: név~~nettó~áfa~bruttó, végösszeg: összeg|felirat), és a számlamásolat
 * nyomtatója írja ki őket.
 */
fun szamlanyomtatas(ablak: Activity?, asztalrendelesid: Long, szamlakid: Long, DB2: SQLiteDatabase, afalist: List<afabonttype>,
                    fizetgrid: List<termekgridtyp_alap>, cim: String, extraszoveg: String, kerekitesosszeg: Double, aktszerviz: Double,
                    borravalo: Double, hazhozszallitas: Int, nyelv: Int, szamlamasolat: Int, fizetoeszkozok: List<fizetestype>,
                    szamlaosszeg: Double, vipfizet: Double, futardij: Double, visszajaro: Int, szervizdij: Double,
                    nyomtatasiadatok: String?, asztal_id: Long, asztalnev: String, viptipus: Long, peldany: Int): Boolean {
    try {
        val b = App.beallitasok ?: return false
        // Every money amount is rounded half away from zero to the base currency precision.
        val kerek = MidpointRounding.AwayFromZero
        val kep = StringBuilder()
        var kedvezmeny = 0.0
        for (tt in fizetgrid) {
            // The discount is counted only for standalone lines and menu head lines (menu_id equal
            // to their own rendelesid), so menu components are not counted twice. For example,
            // full price 1000, discounted price 900 and quantity 2 add 200.
            if (tt.menu_id == null || tt.menu_id == tt.rendelesid)
                kedvezmeny += Math.Round(tt.teljesarmod * tt.termekdarab, App.alappenzkerek, kerek) - Math.Round(tt.termekarmod * tt.termekdarab, App.alappenzkerek, kerek)
            // Zero-priced lines are left off the receipt unless nullaforintos is "1". Their
            // discount was already counted above.
            if (b.ertek("nullaforintos") != "1" && tt.teljesarmod == 0.0) continue
            kep.append((tt.menu_id?.toString() ?: "") + "~" + Math.ToString(tt.termekdarab) + "x~100~" + Math.ToString(tt.teljesarmod) + "~" +
                    App.ekezetconvert_vissza(tt.termeknev) + " " + App.ekezetconvert_vissza(tt.kiszerelesnev) + "\r\n")
            for (m in tt.modositok) if (m.modosito_teljesar != 0.0)
                // Modifier lines have no menu field and no price column. Their quantity is
                // multiplied by the item quantity, and zero-priced modifiers are skipped.
                kep.append("~" + Math.ToString(m.modosito_darab * tt.termekdarab) + "x~100~~   " + App.ekezetconvert_vissza(m.modosito_nev) + " (" + Math.ToString(m.modosito_teljesar) + ")\r\n")
        }
        kedvezmeny = Math.Round(kedvezmeny, App.alappenzkerek, kerek)
        // The discount is printed as one negative line, and only when it is positive after
        // rounding.
        if (kedvezmeny > 0.0) kep.append("~~100~" + Math.ToString(-kedvezmeny) + "~" + App.ekezetconvert_vissza(App.szava("Kedvezmény")) + "\r\n")
        if (szervizdij > 0.0 && b.ertek("szervizdijszamlatetel") == "1")
            kep.append("~~100~" + Math.ToString(szervizdij) + "~" + App.ekezetconvert_vissza(b.ertek("szernev")) + " " + Math.ToString(aktszerviz) + "%\r\n")
        if (futardij > 0.0) kep.append("~~100~" + Math.ToString(futardij) + "~" + App.ekezetconvert_vissza(b.ertek("futardijmegnevezes")) + "\r\n")

        val afabontas = afalist.joinToString("\r\n") {
            App.ekezetconvert_vissza(it.afanev ?: "") + "~~" + Math.ToString(it.netto) + "~" + Math.ToString(it.afa) + "~" + Math.ToString(it.brutto)
        }

        fun vegsor(osszeg: Double, felirat: String) =
            App.ekezetconvert_vissza(globals.szamformaz(Math.Round(osszeg, App.alappenzkerek, kerek)) + App.alappenznem) + "|" + App.ekezetconvert_vissza(App.szava(felirat))
        // szamlaosszeg already includes rounding, so the subtotal takes it back out. For example,
        // 1000 payable with -2 rounding gives Összesen 1002, Kerekítés -2, Fizetendő 1000.
        var vegossz = vegsor(szamlaosszeg - kerekitesosszeg, "Összesen:")
        if (kerekitesosszeg != 0.0) vegossz += "\r\n" + vegsor(kerekitesosszeg, "Kerekítés:")
        vegossz += "\r\n" + vegsor(szamlaosszeg, "Fizetendő:")
        val euroar = App.euroar
        // A euro equivalent line is added only when a rate is loaded and the gyorsgomb list
        // contains "3". It uses two decimals and has an empty label after the "|".
        if (euroar != null && b.ertek("gyorsgomb").split(',').contains("3"))
            vegossz += "\r\n(" + App.ekezetconvert_vissza(globals.szamformaz(Math.Round(szamlaosszeg / euroar, 2, kerek)) + " Eu)|")

        var fizetve = ""
        // The payments section is printed only when szamla_penznem is "1" and there are payments.
        // Ids missing from fizetoeszkoz are skipped.
        if (b.ertek("szamla_penznem") == "1" && fizetoeszkozok.isNotEmpty()) {
            fizetve = App.szava("Fizetve:") + "\n"
            for (fz in fizetoeszkozok) {
                adatbazis.ExecuteReader(DB2, "SELECT hosszunev, rovidnev FROM fizetoeszkoz WHERE fizetoeszkozid = ?", fz.penznem).use { c ->
                    if (c.moveToFirst()) fizetve += "   " + App.ekezetconvert(adatbazis.mezo(c, "hosszunev")) + ": " + globals.szamformaz(fz.osszeg) + " " + App.ekezetconvert(adatbazis.mezo(c, "rovidnev")) + "\n"
                }
            }
            // Non-zero borravalo is labelled as a tip when visszajaro is 0, and as change
            // otherwise.
            if (borravalo != 0.0) fizetve += App.szava(if (visszajaro == 0) "Borravaló:" else "Visszajáró:") + " " + globals.szamformaz(borravalo) + App.alappenznem + "\n"
        }
        // Empty parts are dropped, so a single part gets no stray newline.
        val adatok = listOf(extraszoveg, nyomtatasiadatok ?: "").filter { it != "" }.joinToString("\n")
        return szamlakepnyomtatas(ablak, asztalnev, null, szamlakid, asztalrendelesid, szamlaosszeg, vipfizet, nyelv, cim,
            kep.toString().trimEnd('\r', '\n'), afabontas, vegossz, fizetve, adatok, szamlamasolat)
    } catch (ex: Exception) {
        globals.hiba(ex.message + globals.stacktrace(ex))
        return false
    }
}

/** Turns an integer code into its single-character string, e.g. 65 gives "A". */
private object SzamlanyomtatasChar : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence {
        return it.toChar().toString()
    }
}

// vezérlőkód a kódokból, pl. 27, 97, 1 = ESC a 1
internal fun szamlanyomtatasKod(vararg k: Int): String = k.joinToString("", transform = SzamlanyomtatasChar)

/**
 * A helyszín fejléc/lábléc sablonjának kitöltése a rendelés adataival. A sablon jelölőinek neve a projektben
 * csak a VIP-egyenleg és a VIP-jóváírás jelölőjénél látszik; az üres nevű jelölők kimaradnak.
 */
fun globals.szamlakepcsere(szoveg: String?, asztalnev: String?, datum: Date?, szamlakid: Long?, asztalrendelesid: Long, fizetendo: Double?,
                           vipfizet: Double?, nyelv: Int, jovairas: Double, DB2: SQLiteDatabase?): String {
    // A null template gives an empty string. An empty one is returned unchanged before any lookup.
    var s = szoveg ?: return ""
    if (s == "") return s
    var vip: vipvalasztype? = null
    var viplekerdezve = false
    // The VIP record is looked up at most once per call and only when a DB2 connection is given. A
    // missing or non-positive vip_id leaves it null, and the VIP markers then become empty.
    fun vipadat(): vipvalasztype? {
        if (!viplekerdezve && DB2 != null) {
            viplekerdezve = true
            val vipid = adatbazis.ExecuteScalar(DB2, "SELECT vip_id FROM asztal_rendeles WHERE asztalrendelesid = ?", asztalrendelesid)?.toDoubleOrNull()?.toLong()
            if (vipid != null && vipid > 0) vip = App.vipegyenleg(vipid)
        }
        return vip
    }
    val cserek = listOf<Pair<String, () -> String>>(
        "" to { asztalnev ?: "" },
        "" to { SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(datum ?: Date()) },
        "" to { szamlakid?.toString() ?: "" },
        "" to { if (fizetendo == null) "" else szamformaz(fizetendo) + App.alappenznem },
        "!:vipegy: !" to { vipadat()?.let { szamformaz(it.egyenleg - (vipfizet ?: 0.0)) + App.alappenznem } ?: "" },
        "!:vipjova:!" to { vipadat()?.let { szamformaz(it.vk_points + jovairas) } ?: "" })
    // A marker is replaced only if it occurs, so the VIP query runs only when a VIP marker is
    // present. replace changes every occurrence.
    for ((jel, ertek) in cserek) if (jel != "" && s.contains(jel)) s = s.replace(jel, ertek())
    return s
}

/** ÁFA-sorok összevonása kulcsonként (a szervizdíj/futárdíj sorok külön maradnak), a nevük a kulcs. */
fun globals.afaosszevonas(lista: List<afabonttype>): List<afabonttype> {
    val vissza = ArrayList<afabonttype>()
    for (a in lista) {
        // Rows are grouped by rate, by service-fee flag and by drse. Groups keep their first-seen
        // order.
        val van = vissza.firstOrNull { it.afa_ertek == a.afa_ertek && it.szervizdije == a.szervizdije && it.drse == a.drse }
        // The amounts are added into the new row created for the group, so the input rows are not
        // changed.
        if (van != null) {
            van.netto += a.netto
            van.afa += a.afa
            van.brutto += a.brutto
            continue
        }
        val uj = afabonttype(a.szernev)
        uj.szervizdije = a.szervizdije
        uj.afa_ertek = a.afa_ertek
        uj.drse = a.drse
        // Ordinary rows are renamed from their rate, for example 5 becomes "5%". Service-fee rows
        // keep the name of the first row in their group.
        uj.afanev = if (a.szervizdije == 0) Math.ToString(a.afa_ertek) + "%" else a.afanev
        uj.netto = a.netto
        uj.afa = a.afa
        uj.brutto = a.brutto
        vissza.add(uj)
    }
    return vissza
}
