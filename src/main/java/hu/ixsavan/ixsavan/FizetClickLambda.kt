/*
 * A no-argument callback that passes its stored gomb to owner.fizet_folytat.
 */
package hu.ixsavan.ixsavan

internal class FizetClickLambda(
    private val owner: termekfelutes,
    private val gomb: Int,
) : () -> Unit {
    override fun invoke() {
        owner.fizet_folytat(gomb)
    }
}
