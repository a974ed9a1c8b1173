/*
 * An immutable record of constructor values, where only zaras_ido may be null.
 */
package hu.ixsavan.ixsavan

class munkanaptipus(
    val munkanapid: Long,
    val nyitas_ido: String,
    val zaras_ido: String?,
    val ev: Int,
    val honap: Int,
    val valodinap: Int
)
