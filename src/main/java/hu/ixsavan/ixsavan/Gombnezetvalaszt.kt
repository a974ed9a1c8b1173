package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.graphics.Color

/**
 * Parses an "R,G,B" string of 0–255 integers; null, empty, non-numeric or a count other than three
 * gives null so callers fall back to white.
 */
private fun gombszinbol(s: String?): Color? = try {
    val p = (s ?: "").split(",").map { it.trim().toInt() }
    if (p.size == 3) Color(p[0], p[1], p[2]) else null
} catch (e: Exception) {
    null
}

/**
 * Inverse of gombszinbol: channels are rounded back to 0–255, so red 1.0 becomes "255"; alpha is
 * dropped.
 */
fun gombszinszoveg(c: Color): String = "${Math.round(c.red * 255f)},${Math.round(c.green * 255f)},${Math.round(c.blue * 255f)}"

/** Listába szerveztük: gombnézet-választó (ha >1), majd fő- és alkategóriák és termékek.
 * @param pultok a pultok, amelyeken látható termékek a listába kerülnek
 * @return Pair(sorok, gombnézetek Triple(id, név, szín)) */
fun gombfalista(pultok: List<Long>): Pair<List<gombfasor>, List<Triple<Long, String, Color>>> {
    val fa = mutableListOf<gombfasor>()
    val nezetek = mutableListOf<Triple<Long, String, Color>>()
    val db = adatbazis.kapcsolat()

    (adatbazis.ExecuteReader(db, "SELECT gombnezetekid, IFNULL(gombnezetnev, '') as gombnezetnev, szin FROM kocka_nezetek ORDER BY CASE WHEN gombnezetekid = 1 THEN 0 ELSE 1 END, gombnezetnev")!!).use { c ->
        while (c.moveToNext())
            nezetek.add(Triple(globals.ertekl(c, "gombnezetekid"), App.ekezetconvert(adatbazis.mezo(c, "gombnezetnev")), gombszinbol(adatbazis.mezo(c, "szin")) ?: Color.White))
    }
    // The view selector rows are only listed when there is more than one button view; view id 1 is
    // sorted first.
    if (nezetek.size > 1) {
        fa.add(gombfasor(0, 0, 0, App.szava("Gomb nézetek"), Color.White, 10, true, null))
        nezetek.forEach { n -> fa.add(gombfasor(3, n.first, 0, n.second, n.third, 20, false, null)) }
    }

    // Each counter adds " OR termek.pult_lat<id>=1", so a product passes if visible on any listed
    // counter; an empty list leaves only rows without a product.
    var pultszuro = pultok.joinToString(separator = "") { " OR termek.pult_lat$it=1" }
    val sql = "SELECT k.kategoriaid as fokatid, k2.kategoriaid as alkatid, CASE WHEN k.kategoriaid = k2.kategoriaid THEN k.kategorianev ELSE k2.kategorianev END as kategorianev,  termekid, termek.nev || ' ' || IFNULL(kiszerelesnev, '') as termeknev, termekkiszerelesid, IFNULL(termek.szin, '255,255,255') as tszin, IFNULL(k2.szin, '255,255,255') as kszin  FROM kategoria k JOIN kategoria k2 ON k.kategoriaid = k2.kategoriaszulo OR (k.kategoriaid = k2.kategoriaid AND k.kategoriaszulo = 0)  LEFT JOIN termek ON szulo = k2.kategoriaid LEFT JOIN termek_kiszereles on termek_id = termekid and kisz_valid is null  LEFT JOIN kiszereles on kiszereles_id = kiszerelesid WHERE termek.inaktiv is null AND (termekid IS NULL $pultszuro) "

    var aktfokat = 0L
    var aktalkat = 0L
    (adatbazis.ExecuteReader(db, "$sql ORDER BY k.kategorianev, CASE WHEN k.kategoriaid = k2.kategoriaid THEN 0 ELSE 1 END, k2.kategorianev, termek.leiras, kiszerelesnev")!!).use { c ->
        while (c.moveToNext()) {
            val fokat = globals.ertekl(c, "fokatid")
            val alkat = globals.ertekl(c, "alkatid")
            val katnev = App.ekezetconvert(adatbazis.mezo(c, "kategorianev"))
            val kszin = gombszinbol(adatbazis.mezo(c, "kszin")) ?: Color.White
            // Rows arrive sorted by main category, so a header row is added once per change of
            // main category.
            if (aktfokat != fokat) {
                fa.add(gombfasor(2, fokat, 0, katnev, kszin, 10, true, null))
                aktfokat = fokat
            }
            // A top-level category joins to itself with equal ids; that row is skipped here so the
            // main category is not listed twice.
            if (alkat != aktalkat && fokat != alkat)
                fa.add(gombfasor(2, alkat, 0, katnev, kszin, 20, true, null))
            aktalkat = alkat
            // Categories without a product or packaging still come through the left joins and only
            // yield header rows.
            if (adatbazis.mezo(c, "termekid") != "" && adatbazis.mezo(c, "termekkiszerelesid") != "")
                // Products directly under a main category are indented 20, under a subcategory 30.
                fa.add(gombfasor(1, globals.ertekl(c, "termekid"), globals.ertekl(c, "termekkiszerelesid"), App.ekezetconvert(adatbazis.mezo(c, "termeknev")), gombszinbol(adatbazis.mezo(c, "tszin")) ?: Color.White, if (fokat == alkat) 20 else 30, false, null))
        }
    }
    return Pair(fa, nezetek)
}

/** Egy kocka (sor/oszlop) termék+kiszerelés+szín+méret hozzárendelésének mentése */
fun gombkockament(DB2: SQLiteDatabase, pult: Long, sor: Int, oszlop: Int, tipus: Int, id: Long, id2: Long, szin: Color, meretx: Int, merety: Int) {
    // Marks an edited row for sync: 1 and 2 become 2, 3 and 4 become 4, null stays null.
    val syncfelcase = " syncfel =  CASE WHEN syncfel = 2 THEN 2 WHEN syncfel is null  THEN  null WHEN syncfel = 1 THEN 2 WHEN syncfel = 3 THEN 4 WHEN syncfel = 4 THEN 4 END"
    val ures = ",".repeat(23)
    // The same value is repeated 24 times, comma-separated; type 2 gets a "k" prefix, type 3 an
    // "i" prefix, and a zero type or id stores 24 empty fields.
    val termek = if (tipus != 0 && id > 0) "${when (tipus) { 2 -> "k$id"; 3 -> "i$id"; else -> id.toString() }}${(",${when (tipus) { 2 -> "k$id"; 3 -> "i$id"; else -> id.toString() }}").repeat(23)}" else ures
    // Packaging is only stored for type 1 products with a non-zero packaging id.
    val kisz = if (tipus == 1 && id > 0 && id2 != 0L) "$id2${(",$id2").repeat(23)}" else ures

    val knid = adatbazis.ExecuteScalar(DB2, "SELECT kockanezetid FROM kocka_nezet WHERE sor_szam = ? AND oszlop_szam = ? AND pult_id = ?", sor, oszlop, pult)?.toDoubleOrNull()?.toLong()
    // New ids are the table maximum plus one.
    if (knid == null) adatbazis.ExecuteNonQuery(DB2, "INSERT INTO kocka_nezet (kockanezetid, sor_szam, oszlop_szam, termek, kiszereles, pult_id, knszin) VALUES (?, ?, ?, ?, ?, ?, ?)", globals.maxid("kocka_nezet", DB2) + 1, sor, oszlop, termek, kisz, pult, gombszinszoveg(szin))
    else adatbazis.ExecuteNonQuery(DB2, "UPDATE kocka_nezet SET $syncfelcase, knszin = ?, termek = ?, kiszereles = ? WHERE kockanezetid = ?", gombszinszoveg(szin), termek, kisz, knid)

    val kmid = adatbazis.ExecuteScalar(DB2, "SELECT kockameretid FROM kocka_meret WHERE sor = ? AND oszlop = ? AND pult_id = ?", sor, oszlop, pult)?.toDoubleOrNull()?.toLong()
    if (kmid == null) adatbazis.ExecuteNonQuery(DB2, "INSERT INTO kocka_meret (kockameretid, sor, oszlop, meretx, merety, pult_id) VALUES (?, ?, ?, ?, ?, ?)", globals.maxid("kocka_meret", DB2) + 1, sor, oszlop, meretx, merety, pult)
    else adatbazis.ExecuteNonQuery(DB2, "UPDATE kocka_meret SET $syncfelcase, meretx = ?, merety = ? WHERE kockameretid = ?", meretx, merety, kmid)
}
