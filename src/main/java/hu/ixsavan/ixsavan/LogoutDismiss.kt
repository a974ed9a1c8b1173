/*
 * Dismiss handler that clears logoutablak on the outer kaszinovendeg.
 */
package hu.ixsavan.ixsavan

class LogoutDismiss(private val outer: kaszinovendeg) : () -> Unit {
    override fun invoke() { outer.logoutablak = false }
}
