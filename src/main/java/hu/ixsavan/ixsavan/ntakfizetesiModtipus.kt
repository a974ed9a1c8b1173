/*
 * Nine string constants whose values equal their names, so code and stored text match with no
 * lookup table.
 */
package hu.ixsavan.ixsavan

object ntakfizetesiModtipus {
    const val KEREKITES: String = "KEREKITES"
    const val VOUCHER: String = "VOUCHER"
    const val BANKKARTYA: String = "BANKKARTYA"
    const val KESZPENZHUF: String = "KESZPENZHUF"
    const val KESZPENZEUR: String = "KESZPENZEUR"
    const val ATUTALAS: String = "ATUTALAS"
    const val SZOBAHITEL: String = "SZOBAHITEL"
    const val SZEPKARTYA: String = "SZEPKARTYA"
    const val EGYEB: String = "EGYEB"
}
