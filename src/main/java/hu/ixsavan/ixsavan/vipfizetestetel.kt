/*
 * Immutable holder of three Long ids, a date string and an amount.
 */
package hu.ixsavan.ixsavan

class vipfizetestetel(
    val tranzakcioid: Long,
    val asztalrendeles_id: Long,
    val etterem_id: Long,
    val datum: String,
    val osszeg: Double)
