package hu.ixsavan.ixsavan

// Megjegyzes: a kilepes megerositese.
class LogoutConfirm(private val outer: kaszinovendeg) : () -> Unit {
    /**
     * Delegates to the owner's logout_igen, which performs the confirmed logout.
     */
    override fun invoke() { outer.logout_igen() }
}
