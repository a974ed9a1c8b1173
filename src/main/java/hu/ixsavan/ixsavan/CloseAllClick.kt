package hu.ixsavan.ixsavan

// Megjegyzes: a "Mindenzar" gomb: elinditja a zarast.
class CloseAllClick(private val outer: kaszinovendeg) : () -> Unit {
    /**
     * Starts the close-all process via mindenzar_indit on the owner.
     */
    override fun invoke() { outer.mindenzar_indit() }
}
