package hu.ixsavan.ixsavan

/**
 * As a data class, equality and hashing cover all five fields, including the nullable cs.
 */
data class BovmodositokMentesBejegyzes(
    val id: Long,
    val cs: Long?,
    val ar: Double,
    val tipus: Int,
    val mennyiseg: Double,
) {
    // Text form keeps the short "bejegyzes" prefix
    override fun toString(): String =
        "bejegyzes(id=$id, cs=$cs, ar=$ar, tipus=$tipus, mennyiseg=$mennyiseg)"
}
