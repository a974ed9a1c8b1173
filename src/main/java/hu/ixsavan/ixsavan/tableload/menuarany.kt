package hu.ixsavan.ixsavan.tableload

class menuarany {
    var menu_id: Long = 0 //menü azonosító

    var menufizetendoosszeg: Double = 0.0 //fizetendő összeg a menübe 

    var menuteljesar: Double = 0.0 //menü árak összesen

    var menutetelekszama: Int = 0 // menübe tartozó tételek összesen

    var menutetelekosszege: Double = 0.0 //menü tételek összege menüárban

    /**
     * Marks the last item, which receives the remainder not yet used by the earlier items.
     */
    var utolsoelem: Int = 0 //utolsó elemként, osztargatni eddig felhasznált értékelk

    var eddigfelhasznalt: Double = 0.0 //az eddig felhasznalt

    /**
     * Running total of the amount already distributed across the menu items.
     */
    var eddigfelhasznalt_teljes: Double = 0.0 //az eddig felhasznalt

    var menudarabszam: Double = 0.0 // menü tétel darabszám

}
