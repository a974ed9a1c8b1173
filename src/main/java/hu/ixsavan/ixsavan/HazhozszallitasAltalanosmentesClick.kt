package hu.ixsavan.ixsavan

/** "Általános mentés" gombra nyomással az elmentést triggereli. */
internal class HazhozszallitasAltalanosmentesClick(
    private val hazhozszallitas: hazhozszallitas,
) : () -> Unit {
        /**
         * Passed as a plain () -> Unit so the button needs no direct reference to hazhozszallitas.
         */
        override fun invoke() {
            hazhozszallitas.altalanosmentes_Click()
        }
}
