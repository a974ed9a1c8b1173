package hu.ixsavan.ixsavan

/** A visszaszámlálós termék sorának kiválasztása. */
internal class ValasztasKattintas(private val szerk: visszatermekszerkeszto, private val index: Int) : () -> Unit {
    override fun invoke() = szerk.valaszt(index)
}
