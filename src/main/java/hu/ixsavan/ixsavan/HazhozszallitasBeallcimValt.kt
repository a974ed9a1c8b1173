package hu.ixsavan.ixsavan

/** Itemre kattintva az adott indexű címre vált. */
internal class HazhozszallitasBeallcimValt(
    private val hazhozszallitas: hazhozszallitas,
    private val i: Int,
) : () -> Unit {
        /**
         * Index i is fixed when the item is built, so each row switches to its own address.
         */
        override fun invoke() {
            hazhozszallitas.beallcim_valt(i)
        }
}
