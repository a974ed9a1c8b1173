package hu.ixsavan.ixsavan

// Megjegyzes: igaz, ha a sor asztalrendelese a zartak kozott van.
class OpenedFilterPredicate(private val zarva: HashSet<Long>) : (Map<String, String>) -> Boolean {
    /**
     * Throws if the "asztalrendelesid" value is not a valid long.
     */
    override fun invoke(sor: Map<String, String>): Boolean =
        zarva.contains(sor.d("asztalrendelesid").toLong())
}
