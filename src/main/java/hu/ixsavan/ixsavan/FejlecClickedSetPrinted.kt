package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

class FejlecClickedSetPrinted(
    private val reader: kds,
    private val arid: Long,
    private val rendelesidek_total: Ref.ObjectRef<String>
) : () -> Unit{
    override fun invoke() {
        val update = "kds_kiadva = 1, kds_megkapta = '4'"
        val where = "rendelesid IN (${rendelesidek_total.element}) " +
                "AND asztal_rendeles_id = '$arid' AND storno_id is null"
        reader.kdsiras(arid, update, where, true)
    }
}
