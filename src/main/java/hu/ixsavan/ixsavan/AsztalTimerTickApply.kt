package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

class AsztalTimerTickApply(
    private val nemjo: Ref.BooleanRef,
    private val regi: List<kdsasztaltype>,
    private val reader: kds,
    private val oszl: Int,
    private val uj: List<kdsasztaltype>,
    private val adat: Ref.ObjectRef<Map<Long, kdsasztaladat>>,
    private val osszeg: Ref.ObjectRef<List<kdstermektype>>
) : () -> Unit{
    override fun invoke() {
        if (nemjo.element && regi === reader.kds_asztalrendeles && oszl == reader.oszlopok) {
            reader.kds_asztalrendeles = uj
            reader.maxoldal = kds.maxoldalszamol(uj.size, oszl)
            reader.oldalfrissit()
        }
        reader.kartyakalkalmaz(adat.element)
        osszeg.element?.let { sor -> reader.osszesitespanel.feltolt(sor) }
    }
}
