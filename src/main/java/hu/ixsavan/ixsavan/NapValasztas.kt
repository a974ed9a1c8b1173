/*
 * Binds a day value d to a callback and calls napvalt(d) when invoked.
 */
package hu.ixsavan.ixsavan

class NapValasztas(private val napvalt: (Int) -> Unit, private val d: Int) : () -> Unit{
    override fun invoke(){
        napvalt(d)
    }
}
