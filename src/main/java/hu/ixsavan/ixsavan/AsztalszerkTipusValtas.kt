/*
 * Changes the table's type and sets kellment; a null table is ignored.
 */
package hu.ixsavan.ixsavan

internal class AsztalszerkTipusValtas(
    private val asztal: asztal?,
    private val tipus: Int,
) : Function0<Unit> {

    override fun invoke() {
        asztal?.let {
            it.tipus = tipus
            it.kellment = 1
        }
    }
}
