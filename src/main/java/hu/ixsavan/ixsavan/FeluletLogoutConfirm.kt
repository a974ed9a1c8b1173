/*
 * Delegates directly to logout_igen on the reader, with no further checks.
 */
package hu.ixsavan.ixsavan

// Kijelentkezés megerősítése
class FeluletLogoutConfirm(private val reader: kds) : () -> Unit{
    override fun invoke() {
        reader.logout_igen()
    }
}
