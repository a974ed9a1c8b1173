/*
 * Clears the reader's logoutablak flag; nothing else happens.
 */
package hu.ixsavan.ixsavan

class FeluletLogoutCancel(private val reader: kds) : () -> Unit{
    override fun invoke() {
        reader.logoutablak=false
    }
}
