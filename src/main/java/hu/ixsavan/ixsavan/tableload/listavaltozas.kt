package hu.ixsavan.ixsavan.tableload

// Egy fruitlista-módosítás leírása: típus, új és régi elemek a kezdőindexükkel (-1, ha nincs).
class listavaltozas<T>(
    val tipus: listavaltozastipus,
    val ujelemek: List<T> = emptyList(),
    val ujkezdoindex: Int = -1,
    val regielemek: List<T> = emptyList(),
    val regikezdoindex: Int = -1
)
