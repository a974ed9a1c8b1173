/*
 * Fills the bold, indented grand-total row of paid, staff and combined amounts from two shared
 * accumulators.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class NapizarasFeltolt2Lambda62(private val osszfizet: Ref.DoubleRef, private val penz: String, private val ossznemfizetos: Ref.DoubleRef) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop3a = napizarasfeltolt2Sz(osszfizet.element) + penz
        ujsor.oszlop3b = napizarasfeltolt2Sz(ossznemfizetos.element) + penz
        // Both elements are read when invoke runs, so the sum reflects the accumulators' values at
        // that moment.
        ujsor.oszlop3c = napizarasfeltolt2Sz(osszfizet.element + ossznemfizetos.element) + penz
        ujsor.margbal = 20
        ujsor.felkover = true
    }
}
