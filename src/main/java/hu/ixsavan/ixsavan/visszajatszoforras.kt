package hu.ixsavan.ixsavan

/**
 * Visszajátszó adatforrás: előre rögzített utasítás–eredmény párokat ad vissza
 * ugyanabban a sorrendben. Az utasítás szövege csak azonosító; ha a soron következő
 * rögzített utasítás nem egyezik a kapottal, IllegalStateException-t dob.
 */
class visszajatszoforras(
    override val mysql: Boolean,
    private val utasitasok: List<Pair<String, Boolean>>,
    private val eredmenyek: List<List<Map<String, String>>>,
) : adatforras() {

    private var position = 0

    /**
     * Each call consumes exactly one recorded statement, so exec and query calls must arrive in
     * recorded order; a missing result list yields an empty result.
     */
    private fun kovetkezo(sql: String): List<Map<String, String>> {
        // Running past the end of the recorded list also fails this check.
        check(position < utasitasok.size && utasitasok[position].first == sql) {
            "adminlekerdezes: a köteg sorrendje eltér"
        }
        return eredmenyek.getOrNull(position++) ?: emptyList()
    }

    override fun exec(sql: String) {
        kovetkezo(sql)
    }

    override fun query(sql: String): List<Map<String, String>> = kovetkezo(sql)

    override fun close() {}
}
