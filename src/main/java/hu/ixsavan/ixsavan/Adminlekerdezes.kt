package hu.ixsavan.ixsavan

/**
 * Accepts a comma as the decimal separator, so " 3,5 " reads as 3.5; a missing, blank or
 * unparsable cell gives 0.0.
 */
fun Map<String, String?>.d(oszlop: String): Double =
    get(oszlop)?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

fun Map<String, String?>.s(oszlop: String): String =
    get(oszlop) ?: ""

/**
 * Tells an absent column apart from an empty one, which s returns as "" too.
 */
fun Map<String, String?>.nul(oszlop: String): Boolean =
    get(oszlop) == null

// On a server source the work runs twice: once to record the statements, which are then
// sent as one batch, and once more to replay the batch results.
fun <T> adatforras.kotegben(munka: (adatforras) -> T): T {
    if (this !is szerverforras) return munka(this)
    // The recording pass returns nothing useful; only its collected statements matter here.
    val r = rogzitoforras(mysql)
    munka(r)
    val eredmenyek = kotegfuttat(r.utasitasok)
    return munka(visszajatszoforras(mysql, r.utasitasok, eredmenyek))
}
