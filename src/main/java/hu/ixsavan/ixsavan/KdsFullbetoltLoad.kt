/*
 * Runs the table queries off the UI, then applies the results inside reader.ui.
 */
package hu.ixsavan.ixsavan

/**
 * Teljes újratöltés háttérmunkája. [oszl] a betöltés idején aktuális
 * oszlopszám – ha a felhasználó közben módosított, a UI-lépés eldobja
 * a (nem létező oszlopkártyákra szabott) eredményt.
 */

internal class KdsFullbetoltLoad(
    private val oldalszam: Int,
    private val reader: kds,
    private val sablon: String,
    private val osszegzes: Boolean,
    private val tipus: Int,
    private val oszl: Int,
) : () -> Unit {
    override fun invoke() {
        // These stay null when the reader isn't readable or a query fails, so the UI step keeps
        // the previous data.
        var lista: List<kdsasztaltype>? = null
        var osszeg: List<kdstermektype>? = null
        var adat: Map<Long, kdsasztaladat>? = null
        var oldal = oldalszam
        if (reader.kdsolvashato()) {
            val af = reader.kdsforras()
            try {
                lista = af.query(reader.kdsasztalsql(af, sablon))
                    .map { reader.kdsasztalsor(it) }
                // A summary failure is logged on its own, so the table list and page still load.
                if (osszegzes) {
                    try {
                        osszeg = reader.kdsosszegzeslekerdez(af, lista, sablon, tipus)
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                }
                // If the requested page exceeds the new count it falls back to 1; e.g. page 3 with
                // maxoldalszamol giving 2 becomes 1.
                if (oldal > kds.maxoldalszamol(lista!!.size, oszl)) oldal = 1
                adat = reader.oldallekerdez(af, lista, oldal, oszl, sablon)
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
            } finally {
                // The source is closed even when a query throws.
                af.close()
            }
        }
        reader.ui {
            if (oszl != reader.oszlopok) return@ui
            lista?.let { reader.kds_asztalrendeles = it }
            osszeg?.let { reader.osszesitespanel.feltolt(it) }
            reader.maxoldal = kds.maxoldalszamol(reader.kds_asztalrendeles.size, oszl)
            // Uses the originally requested oldalszam, checked against maxoldal from the current
            // rows.
            reader.aktoldale = if (oldalszam <= reader.maxoldal) oldalszam else 1
            reader.oldalfrissit()
            // az adátkört csak akkor applikáljuk, ha az aktuális oldalra szólt
            adat?.let {
                // E.g. oldalszam 3 with maxoldal 2 gives aktoldale 1, matching the page 1 data
                // fetched above.
                if (reader.aktoldale == oldal) reader.oldalalkalmaz(it)
            }
        }
    }
}
