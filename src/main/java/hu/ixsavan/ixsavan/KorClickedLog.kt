package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

// Kör kattintás: a kds_megkapta állapot kiírása a kijelölt rendelésekre.
class KorClickedLog(
    private val reader: kds,
    private val arid: Long,
    private val siker: Int,
    private val rendelesidek_total: Ref.ObjectRef<String>
) : () -> Unit{
    override fun invoke() {
        val update = "kds_megkapta = '$siker'"
        val where = "rendelesid IN (${rendelesidek_total.element}) AND asztal_rendeles_id = '$arid' AND storno_id is null"
        reader.kdsiras(arid, update, where)
    }
}
