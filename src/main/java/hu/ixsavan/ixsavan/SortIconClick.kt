package hu.ixsavan.ixsavan

// Megjegyzes: a rendezes ikonjanak kattintasa.
class SortIconClick(private val outer: kaszinovendeg, private val tipus: Int) : () -> Unit {
    /**
     * Passes the icon type on to FruitBorder_Click.
     */
    override fun invoke() { outer.FruitBorder_Click(tipus) }
}
