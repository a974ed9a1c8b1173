/*
 * Loads the invoice languages from settings and translates invoice item names into the selected
 * one. feltolt reads the enabled language codes into zaszlok and picks aktivnyelv. forditas and
 * tetelnev then look up per-row translations in the szavak table, and each lookup result is
 * cached, misses included. zaszlosor draws one flag per code, outlines the active flag and reports
 * taps through valaszt. zaszlok starts empty, so all translation stays off until feltolt runs, and
 * any count below two turns it off as well.
 */
package hu.ixsavan.ixsavan

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

// A számlanyelvek kezelése.
//   A beállítás "aktivnyelvek" kulcsa (pl. "1,2,3,4,5") szabályozza a megjelenő zászlókat.
//   Forrás táblák (csak olvasásra): szavak, termek_kiszereles.
//   Fordítatlan tételeknél a magyar név marad.

class szamlanyelvek {
    /**
     * Holds unique codes in the range 1..16, in settings order. Because it is Compose state, the
     * flag row recomposes when feltolt refills it.
     */
    val zaszlok = mutableStateListOf<Int>()   // beállított aktív nyelvkódok (nyelvtipus)
    var aktivnyelv by mutableStateOf(1)       // kiválasztott, megjelenített nyelv (MAGYAR alap)

    // Fordítás-cache: (tabla|id|nyelvid) -> forditas szöveg (null = nincs fordítás → magyar)
    private val forditascache = HashMap<String, String?>()

    fun feltolt()
    {
        // When App.beallitasok is null, a default FruitBeallitas supplies the values instead.
        val b = App.beallitasok ?: FruitBeallitas()
        zaszlok.clear()
        // For example, "2, 3,x,3,20" yields [2,3]: non-numbers, out-of-range codes and duplicates
        // are skipped.
        b.ertek("aktivnyelvek").split(',').forEach { s ->
            s.trim().toIntOrNull()?.let { if (it in 1..16 && it !in zaszlok) zaszlok.add(it) }
        }
        val szt = b.ertek("szamlanyelv")
        // Maps App.aktnyelv to the fallback invoice language, which is used only when the
        // szamlanyelv setting is "0".
        val m = when (App.aktnyelv) { 1 -> 1; 3 -> 3; 4 -> 5; 5 -> 10; else -> 2 }
        // Trace with zaszlok [2,3]: szt "3" gives 3; szt "0" with m=1 gives zaszlok[0]=2 because 1
        // is not in the list; szt "7" also gives 2. With fewer than two codes, szt is used
        // directly and any non-numeric value other than "0" gives 1.
        aktivnyelv = if (zaszlok.size >= 2) {
            zaszlok.firstOrNull { it.toString() == szt } ?: if (szt == "0")
                zaszlok.firstOrNull { it == m } ?: zaszlok[0] else zaszlok[0]
        } else {
            if (szt == "0") m else (szt.toIntOrNull() ?: 1)
        }
        // Clearing here makes lookups after a reload query the database again instead of reusing
        // earlier results.
        forditascache.clear()
    }

    // A számlára nyomtatott nyelv (0 = kevesebb mint 2 aktív nyelv)
    fun szamlanyelv(): Int = if (zaszlok.size < 2) 0 else aktivnyelv

    // Szó az aktív nyelv szótárából
    fun sz(szo: String): String =
        if (zaszlok.size < 2) App.szava(szo) else App.szava(szo, aktivnyelv)

    /**
     * Returns null when translation is off, when the active language is 1, or when no non-empty
     * translation exists; callers then keep the Hungarian name.
     */
    fun forditas(tabla: String, id: Long): String?
    {
        if (zaszlok.size < 2 || aktivnyelv == 1) return null
        val kulcs = "$tabla|$id|$aktivnyelv"
        // containsKey is used rather than a null check, so cached misses also skip the query.
        if (forditascache.containsKey(kulcs)) return forditascache[kulcs]
        var ered: String? = null
        try {
            val f = adatbazis.ExecuteScalar(adatbazis.kapcsolat(),
                "SELECT forditas FROM szavak WHERE tablanev = ? AND tablaid = ? AND nyelvid = ? AND forditas IS NOT NULL AND forditas != '' LIMIT 1",
                tabla, id, aktivnyelv)
            if (f != null) ered = App.ekezetconvert(f)
        } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        forditascache[kulcs] = ered
        return ered
    }

    // Számlatétel megjelenítési összetett neve az aktív nyelven (magyar visszaesés).
    fun tetelnev(t: termekgridtyp_alap): String
    {
        val tn = forditas("termek", t.termekid)
        var kn: String? = null
        if (zaszlok.size >= 2 && aktivnyelv != 1) {
            try {
                val ksid = adatbazis.ExecuteScalar(adatbazis.kapcsolat(),
                    "SELECT kiszereles_id FROM termek_kiszereles WHERE termekkiszerelesid = ?",
                    t.termekkiszerelesid)?.toDoubleOrNull()?.toLong()
                if (ksid != null) kn = forditas("kiszereles", ksid)
            } catch (ex: Exception) { globals.hiba(ex.message + globals.stacktrace(ex)) }
        }
        // The stored full name is used only when neither part is translated. Otherwise the name is
        // rebuilt from its parts, each falling back separately: a translated product with an
        // untranslated packaging gives tn + " " + kiszerelesnev.
        if (tn == null && kn == null) return t.termeknev_teljes
        return (tn ?: t.termeknev) + " " + (kn ?: t.kiszerelesnev)
    }

    // Zászlósor: a kiválasztott zászló kerettel kiemelve, kattintásra valaszt(nyelvkód).
    // Pontosan 2 nyelv esetén "Számla" felirat is látszik a zászlók mögött.
    @Composable
    fun zaszlosor(feliratszin: Color, valaszt: (Int) -> Unit)
    {
        Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
            // The text is placed first in the Box, so the flag row is drawn on top of it.
            if (zaszlok.size == 2) {
                Text(App.szava("Számla"), color = feliratszin, fontSize = 30.sp,
                    textAlign = TextAlign.Center)
            }
            // Zászlók egy sorban, egyenletesen elosztva
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                zaszlok.forEach { z ->
                    val aktiv = (z == aktivnyelv)
                    val jel = if (aktiv) Modifier.border(4.dp, Color(0xFFFF0D4F), RoundedCornerShape(10.dp)) else Modifier
                    Box(Modifier.size(56.dp).then(jel).nemvillanokatt { valaszt(z) }, contentAlignment = Alignment.Center) {
                        if (z in 1..16) Image(kepfesto(nyelvzaszlo(z)), null,
                            modifier = Modifier.size(48.dp), contentScale = ContentScale.Fit)
                    }
                }
            }
        }
    }
}

/**
 * Codes 1..16 map to their own drawable; any other value falls back to nyelv1.
 */
fun nyelvzaszlo(z: Int): Int = when (z) {
    1 -> R.drawable.nyelv1
    2 -> R.drawable.nyelv2
    3 -> R.drawable.nyelv3
    4 -> R.drawable.nyelv4
    5 -> R.drawable.nyelv5
    6 -> R.drawable.nyelv6
    7 -> R.drawable.nyelv7
    8 -> R.drawable.nyelv8
    9 -> R.drawable.nyelv9
    10 -> R.drawable.nyelv10
    11 -> R.drawable.nyelv11
    12 -> R.drawable.nyelv12
    13 -> R.drawable.nyelv13
    14 -> R.drawable.nyelv14
    15 -> R.drawable.nyelv15
    16 -> R.drawable.nyelv16
    else -> R.drawable.nyelv1
}
