/*
 * On answer 1 runs utolsoszamlastorno_vegrehajt with id and szamlakid; any other answer sets
 * owner.utolsostornofut to false.
 */
package hu.ixsavan.ixsavan

import kotlin.jvm.internal.Ref

internal class UtolsoszamlastornoClickLambda4(
    private val owner: termekfelutes,
    private val id: Long,
    private val szamlakid: Ref.LongRef,
) : (Int) -> Unit {
    override fun invoke(valasz: Int) {
        if (valasz == 1)
            // szamlakid.element is read only now, so any value set after construction is the one
            // used.
            owner.utolsoszamlastorno_vegrehajt(
                id,
                szamlakid.element,
            )
        else
            owner.utolsostornofut = false
    }
}
