package hu.ixsavan.ixsavan

/** A visszaszámlálós termék sorának kiválasztása. */
internal fun ValasztasKattintas(szerk: visszatermekszerkeszto, index: Int) = szerk.valaszt(index)
