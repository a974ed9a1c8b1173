package hu.ixsavan.ixsavan

class rendeles_modositoktype : Any()
{
    var mod_darab = 0
    var modcsoportid: Long? = null //nullable mert nem biztos h van
    var modositoid: Long = 0
    var mod_ar =0.0
}
