/*
 * Builds a per-item copy of a grid's display names and, for a language id above 1, swaps in
 * translations from the szavak table. It reads three sets of translations: products by termekid,
 * packaging via a termek_kiszereles join, and modifiers by modositoid. It then rewrites the short
 * name, the packaging name and the full name, and replaces modifier fragments inside the
 * concatenated modifier strings. Any exception is logged through globals.hiba, and the copy is
 * returned with whatever substitutions finished before the failure.
 */
package hu.ixsavan.ixsavan

import android.database.sqlite.SQLiteDatabase
import hu.ixsavan.ixsavan.tableload.termekgridtype_alap
import kotlin.io.use

object  prior_blokkforditas
{
    // Language ids 0 and 1 both mean untranslated, so the original text comes back unchanged.
    fun felirat(magyar:String,eredeti:String,nyelv:Int) : String {
        return if(nyelv>1) App.szava(magyar,nyelv) else eredeti
    }

    fun betolt(fizetgrid : termekgridtype_alap , nyelv:Int) : prior_blokknevek {
        val db = fizetgrid.termekek.size
        val nevek = prior_blokknevek(db)
        for(i in 0 until db) {
            nevek.termeknev[i] = fizetgrid.termekek[i].termeknev
            nevek.termeknev_teljes[i] = fizetgrid.termekek[i].termeknev_teljes
            nevek.kiszerelesnev[i] = fizetgrid.termekek[i].kiszerelesnev
            nevek.fizetosmodositonevek[i] = fizetgrid.termekek[i].fizetosmodositonevek
            nevek.modositonevek[i] = fizetgrid.termekek[i].modositonevek
        }
        // Returning early for an empty grid also avoids building an empty "IN ()" list, which
        // SQLite rejects.
        if(nyelv<=1 || db==0) return nevek
        try {
            val termekford = HashMap<Long, String>()  // termekid → forditott nev
            val kiszford = HashMap<Long, String>()  // termekkiszerelesid → forditott nev
            // The ids are joined straight into the IN clause; only the language id is passed as a
            // bound parameter.
            val termekidk = fizetgrid.termekek.map { it.termekid }.distinct().joinToString(",")
            val kiszidk = fizetgrid.termekek.map { it.termekkiszerelesid }.distinct().joinToString(",")
            val modidlista = mutableListOf<Long>()
            for(i in 0 until db) for(m in fizetgrid.termekek[i].modositok) modidlista.add(m.modositoid)
            val DB2 = adatbazis.kapcsolat()
            val s1=" ("
            var sql = "SELECT tablaid AS id, forditas FROM szavak WHERE tablanev = 'termek'" +
                    " AND nyelvid = ? AND IFNULL(forditas, '') != '' AND tablaid IN (" + termekidk + ")"
            betolt(sql,nyelv,DB2, termekford)
            sql = "SELECT tk.termekkiszerelesid AS id, sz.forditas FROM termek_kiszereles tk" +
                    " JOIN szavak sz ON sz.tablanev = 'kiszereles' AND sz.tablaid = tk.kiszereles_id" +
                    " AND sz.nyelvid = ? WHERE IFNULL(sz.forditas, '') != '' AND tk.termekkiszerelesid IN (" + kiszidk + ")"
            betolt(sql,nyelv,DB2, kiszford)
            // Only this query can have an empty id list, because items may carry no modifiers, so
            // it is skipped in that case.
            if(modidlista.size>0) {
                sql = "SELECT tablaid AS id, forditas FROM szavak WHERE tablanev = 'modositok'" +
                    " AND nyelvid = ? AND IFNULL(forditas, '') != '' AND tablaid IN (" + modidlista.distinct().joinToString(",") + ")"
                // Modifier translations go into the result object itself, so callers can look them
                // up later by modositoid.
                betolt(sql,nyelv,DB2, nevek.modositoford)
            }
            for(i in 0 until db) {
                val termek = fizetgrid.termekek[i]
                val eredetinev = termek.termeknev
                val eredetikisz = termek.kiszerelesnev
                // Only ids with a non-empty translation are overwritten; the others keep the
                // copied original.
                termekford[termek.termekid]?.let { nevek.termeknev[i] = it }
                kiszford[termek.termekkiszerelesid]?.let { nevek.kiszerelesnev[i] = it }
                // termeknev_teljes = eredeti nev + " " + kiszereles -> kiszereles-reszt cserel
                val teljes = termek.termeknev_teljes
                // Example: name "Tea", packaging "0,3 l", full name "Tea 0,3 l" gives the
                // remainder " 0,3 l". That matches the packaging, so the result is the translated
                // name + " " + the translated packaging. If the full name does not start with the
                // original name, the copied full name is kept.
                if(eredetinev !="" && teljes.startsWith(eredetinev)) {
                    var maradek = teljes.substring(eredetinev.length)
                    if(eredetikisz!="" && maradek.startsWith(" $eredetikisz"))
                        maradek = " ${nevek.kiszerelesnev[i]}${maradek.substring(eredetikisz.length + 1)}"
                    nevek.termeknev_teljes[i] = nevek.termeknev[i] + maradek
                }
                // modosito nevek: konkat reszstringek -> modositonevekre is
                var fm = nevek.fizetosmodositonevek[i]
                var mn = nevek.modositonevek[i]
                for(mod in termek.modositok) {
                    val ford = nevek.modositoford[mod.modositoid] ?: continue
                    // The match is name + " (", so only fragments followed by a parenthesis
                    // change. An empty name would turn the pattern into " (" alone and hit every
                    // parenthesis, so empty names are skipped.
                    if(mod.modosito_nev!="") {
                        fm = fm.replace(mod.modosito_nev + s1, ford + s1)
                        mn = mn.replace(mod.modosito_nev + s1, ford + s1)
                    }
                }
                // Packaging is replaced only in the paid-modifier string, where it appears as "
                // packaging)"; modositonevek is left as is.
                if(eredetikisz!="" && nevek.kiszerelesnev[i]!=eredetikisz)
                    fm = fm.replace(" $eredetikisz)", " ${nevek.kiszerelesnev[i]})")
                nevek.fizetosmodositonevek[i] = fm
                nevek.modositonevek[i] = mn
            }
        } catch (ex: Exception) { globals.hiba("blokkforditas: " + ex.message) }
        return nevek
    }

    private fun betolt(sqll : String, nyelv:Int,DB2 : SQLiteDatabase,ide:HashMap<Long,String>) {
        adatbazis.ExecuteReader(DB2, sqll, nyelv).use { sqlr ->
            while (sqlr.moveToNext())
                ide[adatbazis.mezo(sqlr, "id").toDouble().toLong()] = App.ekezetconvert(adatbazis.mezo(sqlr, "forditas")).trim()
        }
    }
}
