package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

class FrissitApply(
    private val reader: kds,
    private val adat: Ref.ObjectRef<Map<Long, kdsasztaladat>>,
    private val osszeg: Ref.ObjectRef<List<kdstermektype>>
) : () -> Unit{
    override fun invoke() {
        reader.kartyakalkalmaz(adat.element)
        osszeg.element?.let { sor -> reader.osszesitespanel.feltolt(sor) }
    }
}
