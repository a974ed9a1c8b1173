/*
 * Loads table data for an id through adatforras.asztalletoltes; the result may be null.
 */
package hu.ixsavan.ixsavan

class ReloadTables : (Long) -> Map<String, List<Map<String, String>>>? {
    override fun invoke(id: Long): Map<String, List<Map<String, String>>>? = adatforras.asztalletoltes(id)
}
