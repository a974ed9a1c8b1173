/*
 * Packs the arguments of termekfelutes.runGuestTask into a Runnable, so the call can be handed to
 * a thread or executor and run later.
 */
package hu.ixsavan.ixsavan

/**
 * Each field is fixed at construction and passed to runGuestTask in declaration order, so any
 * change to that order must match runGuestTask's parameters.
 */
class TermekfelutesLambda1(
    private val owner: termekfelutes,
    private val items: List<*>,
    private val amount: Double,
    private val list1: List<*>,
    private val list2: List<*>,
    private val index: Int,
    private val rate: Double,
    private val count1: Int,
    private val count2: Int,
    private val id1: Long,
    private val id2: Long,
    private val text: String,
    private val id3: Long,
    private val value: Double,
    private val number1: Int,
    private val number2: Int,
    private val flag: Boolean,
    private val id4: Long,
    private val id5: Long,
    private val number3: Int,
    private val seller: sabeekereso.sabeevendeg,
) : Runnable {
    /**
     * Each run repeats the same call with the same captured values; this class makes no copy of
     * the lists.
     */
    override fun run() {
        termekfelutes.runGuestTask(
            owner,
            items,
            amount,
            list1,
            list2,
            index,
            rate,
            count1,
            count2,
            id1,
            id2,
            text,
            id3,
            value,
            number1,
            number2,
            flag,
            id4,
            id5,
            number3,
            seller,
        )
    }
}
