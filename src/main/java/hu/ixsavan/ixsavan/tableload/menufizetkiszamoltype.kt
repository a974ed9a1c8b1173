package hu.ixsavan.ixsavan.tableload

class menufizetkiszamoltype {
    var menuid: Long = 0 // menü azonosító
    var menuteljesar: Double = 0.0 //menü teljes ar
    var fomenuar: Double = 0.0 //menü főtétel ar
    var fomenudarab: Double = 0.0 // menü főtétel darabszám
    var menuarelkoltve: Double = 0.0 //menü összesen elosztva
    /**
     * Marks the last item, so the remaining menu price can be assigned to it.
     */
    var utolsoelem: Int = 0 //utolsó item jelzésére
    var tetelekszama: Int = 0 //menü teljes tételek száma
}
