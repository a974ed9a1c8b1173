/*
 * Captures the arguments of termekfelutes.runCallbackTask, including a callback of unchecked type,
 * and passes them in the same order each time run is called.
 */
package hu.ixsavan.ixsavan

class TermekfelutesLambda18(
    private val owner: termekfelutes,
    private val id: Long,
    private val text: String,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val text2: String,
    private val flag3: Boolean,
    private val id2: Long,
    private val number: Int,
    private val callback: Function1<*, *>,
) : Runnable {
    override fun run() {
        termekfelutes.runCallbackTask(
            owner,
            id,
            text,
            flag1,
            flag2,
            text2,
            flag3,
            id2,
            number,
            callback,
        )
    }
}
