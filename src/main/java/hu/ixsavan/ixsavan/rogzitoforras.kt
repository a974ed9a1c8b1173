package hu.ixsavan.ixsavan

// Adatforrás, amely az SQL utasításokat nem futtatja, csak rögzíti.
// A pár második tagja igaz, ha az utasítás lekérdezés volt; a lekérdezés mindig üres listát ad.
class rogzitoforras(override val mysql: Boolean) : adatforras() {
    /**
     * Statements are kept in call order, including duplicates, and the list is never cleared by
     * this class.
     */
    val utasitasok = ArrayList<Pair<String, Boolean>>()

    override fun exec(sql: String) { utasitasok.add(Pair(sql, false)) }

    /**
     * Nothing is run, so callers always get zero rows.
     */
    override fun query(sql: String): List<Map<String, String>> { utasitasok.add(Pair(sql, true)); return listOf() }

    override fun close() { }
}
