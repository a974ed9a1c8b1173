/*
 * Fills the bold, indented totals row of the net, VAT and gross columns from three shared
 * accumulators.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class NapizarasFeltolt2Lambda56(private val ossznetto: Ref.DoubleRef, private val penz: String, private val osszafa: Ref.DoubleRef, private val osszbrutto: Ref.DoubleRef) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        // element is read when invoke runs, so the row shows the sums as they stand at that
        // moment, not when the object was built.
        ujsor.oszlop3a = napizarasfeltolt2Sz(ossznetto.element) + penz
        ujsor.oszlop3b = napizarasfeltolt2Sz(osszafa.element) + penz
        ujsor.oszlop3c = napizarasfeltolt2Sz(osszbrutto.element) + penz
        ujsor.margbal = 20
        ujsor.felkover = true
    }
}
