/*
 * Keeps volatile lists of pending order ids per delivery channel, plus a pending incoming-call
 * string. kellnetpincerfrissites and kioskfrissites refill the lists from the local database, and
 * vanuj reports whether anything is pending. Each refresh assigns a new list instead of mutating
 * the old one, so other threads always read a complete list through @Volatile. beall returns ""
 * when settings are not loaded or a value is null, which leaves every channel disabled.
 */
package hu.ixsavan.ixsavan

/** A házhozszállítási felületek új, még fel nem dolgozott rendeléseinek azonosítói. */
object hazhoz_netpincer_sync {

    @Volatile var netpincerdarab: List<Long> = emptyList()
    @Volatile var woltdarab: List<Long> = emptyList()
    @Volatile var honlapdarab: List<Long> = emptyList()
    @Volatile var kioskdarab: List<Long> = emptyList()
    // A bejövő hívás (üres = nincs).
    @Volatile var bejovohivas: String = ""

    private fun beall(nev: String): String {
        val s = App.beallitasok ?: return ""
        return s.ertek(nev) ?: ""
    }

    // A lekérdezés első oszlopa Long listaként.
    private fun idk(sql: String, vararg parameter: Any): List<Long> {
        val lista = ArrayList<Long>()
        // The cursor is closed by use; only column 0 is read, as a long.
        adatbazis.ExecuteReader(adatbazis.kapcsolat(), sql, *parameter).use { c ->
            while (c.moveToNext()) {
                lista.add(c.getLong(0))
            }
        }
        return lista
    }

    /**
     * A channel is queried only when its setting is non-empty and not "0"; honlap needs exactly
     * "1". Disabled channels get an empty list. If one query throws, the lists assigned before it
     * keep their new values and the later ones keep their old ones.
     */
    fun kellnetpincerfrissites() {
        try {
            netpincerdarab =
                if (beall("netpincerapi") != "" && beall("netpincerapi") != "0")
                    idk("SELECT hazhoznetpincerid FROM hazhoz_netpincer WHERE details IS NOT NULL AND netp_status IS NULL ORDER BY date ASC")
                else emptyList()
            woltdarab =
                if (beall("woltapi") != "" && beall("woltapi") != "0")
                    // A NULL wolt_tran_status is treated as empty and compared in lowercase, so
                    // rows without a status stay pending.
                    idk("SELECT hazhozwoltid FROM hazhoz_wolt WHERE details IS NOT NULL AND wolt_status IS NULL AND lower(IFNULL(wolt_tran_status, '')) NOT IN ('rejected', 'delivered', 'canceled') ORDER BY date ASC")
                else emptyList()
            honlapdarab =
                if (beall("honlaprendeles") == "1")
                    idk("SELECT hazhozhonlapid FROM hazhoz_honlap WHERE details IS NOT NULL AND honlap_status IS NULL ORDER BY date ASC")
                else emptyList()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /** Van-e új rendelés vagy bejövő hívás. */
    fun vanuj(): Boolean =
        netpincerdarab.isNotEmpty() || woltdarab.isNotEmpty() || honlapdarab.isNotEmpty() || kioskdarab.isNotEmpty() || bejovohivas != ""

    fun kioskfrissites() {
        try {
            // Kiosk orders are those with a negative asztal_id and hazhoznemvoltmeg = 1. DISTINCT
            // collapses the several joined rendeles rows of one order into one id.
            kioskdarab = if (beall("hazhozpult") == "1") {
                // pult módban csak az aktuális és a 16-os helyszín rendelései
                idk(
                    "SELECT DISTINCT asztalrendelesid FROM asztal_rendeles JOIN rendeles ON asztal_rendeles_id = asztalrendelesid WHERE (helyszin_id = ? OR helyszin_id = 16) AND asztal_id IS NOT NULL AND asztal_id < 0 AND hazhoznemvoltmeg = 1",
                    App.helyszin
                )
            } else {
                idk("SELECT DISTINCT asztalrendelesid FROM asztal_rendeles JOIN rendeles ON asztal_rendeles_id = asztalrendelesid WHERE asztal_id IS NOT NULL AND asztal_id < 0 AND hazhoznemvoltmeg = 1")
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }
}
