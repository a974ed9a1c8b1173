package hu.ixsavan.ixsavan

/** A "+n" gomb: a termék napi darabszámát növeli. */
internal class MennyisegKattintas(private val szerk: visszatermekszerkeszto, private val termek: visszatermektype, private val darab: Int) : () -> Unit {
    override fun invoke() = szerk.novel(termek, darab)
}
