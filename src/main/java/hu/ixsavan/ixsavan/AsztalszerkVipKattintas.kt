/*
 * Click action that passes row index i to viplist_Click.
 */
package hu.ixsavan.ixsavan

internal class AsztalszerkVipKattintas(
    private val terkep: asztalterkep,
    private val i: Int,
) : Function0<Unit> {

    override fun invoke() {
        terkep.viplist_Click(i)
    }
}
