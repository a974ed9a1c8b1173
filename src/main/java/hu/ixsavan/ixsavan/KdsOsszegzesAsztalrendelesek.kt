/*
 * Join transform that prefixes each table order id with a comma.
 */
package hu.ixsavan.ixsavan

internal object KdsOsszegzesAsztalrendelesek : (kdsasztaltype) -> CharSequence {
    override fun invoke(it: kdsasztaltype): CharSequence = "," + it.kds_asztalrendelesid
}
