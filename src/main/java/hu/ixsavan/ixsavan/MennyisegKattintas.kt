package hu.ixsavan.ixsavan

/** A "+n" gomb: a termék napi darabszámát növeli. */
internal fun MennyisegKattintas(szerk: visszatermekszerkeszto, termek: visszatermektype, darab: Int) = szerk.novel(termek, darab)
