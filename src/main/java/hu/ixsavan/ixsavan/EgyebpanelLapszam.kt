/*
 * Gives the pager's page count, which is the size of the outer page list.
 */
package hu.ixsavan.ixsavan

//elemek oldalak szerint csoportosítva-----------------------------------------------------------------------
class EgyebpanelLapszam(private val lapok: List<List<List<beallitasok.egyebtulajdonsagtype>>>) : () -> Int {
    override fun invoke(): Int = lapok.size
}
