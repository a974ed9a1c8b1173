package hu.ixsavan.ixsavan

class priorcashblokknyomvisszatype //ket infot ad vissza
{
    var sikertelennyomtatas: String?=null
    var volthiba = 0
}
