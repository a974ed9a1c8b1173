/*
 * String constants for afa category codes, each value equal to its name.
 */
package hu.ixsavan.ixsavan

object ntakafaKategoriatype {
    const val A_5: String = "A_5"
    const val B_18: String = "B_18"
    const val C_27: String = "C_27"
    const val D_AJT: String = "D_AJT"
    const val E_0: String = "E_0"
}
