/*
 * Defers termekfelutes.runIdTask as a Runnable; here owner is the last argument, unlike the other
 * termekfelutes wrappers.
 */
package hu.ixsavan.ixsavan

class TermekfelutesLambda19(
    private val id1: Long,
    private val text: String,
    private val id2: Long,
    private val id3: Long,
    private val owner: termekfelutes,
) : Runnable {
    override fun run() {
        termekfelutes.runIdTask(
            id1,
            text,
            id2,
            id3,
            owner,
        )
    }
}
