/*
 * Click callback that forwards the captured order to the owner's sor_Click handler with the flag
 * set to true.
 */
package hu.ixsavan.ixsavan

internal class HazhozszallitasFuggosor31(
    private val owner: hazhozszallitas,
    private val fuggorendeles: hazhozszallitas.fuggorendelestype,
) : Function0<Unit> {
    override fun invoke(): Unit {
        owner.sor_Click(fuggorendeles, true)
    }
}
