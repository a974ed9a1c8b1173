package hu.ixsavan.ixsavan

// --------------------------------------------------------------
// Osztályok

class kategoriatype (
    var kategorianev : String,
    var kategoriaid : Long,

)
