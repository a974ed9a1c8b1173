/*
 * Click callback that passes the captured futardij entry to the owner's futardijsor_Click handler.
 */
package hu.ixsavan.ixsavan

internal class HazhozszallitasFutardijfelulet1_1_1_1_1(
    private val owner: hazhozszallitas,
    private val futardij: hazhozszallitas.futardijtype,
) : Function0<Unit> {
    override fun invoke(): Unit {
        owner.futardijsor_Click(futardij)
    }
}
