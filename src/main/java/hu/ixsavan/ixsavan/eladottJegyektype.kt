/*
 * Mutable fields of one sold ticket, where most strings are nullable and start as null.
 */
package hu.ixsavan.ixsavan

class eladottJegyektype {
    var afaKategoria: String?=null
    var azonnalFelhasznalt: Boolean=false
    var bruttoAr: String?=null
    var ervenyessegKezdete: String?=null
    var jegyAzonosito: String?=null
    var jegyErvenyessegTipusa: String?=null
    var jegyMegnevezes: String?=null
    var korcsoport: String?=null
    var ntakRendszerKategoria: String?=null
    var kedvezmenyek: ArrayList<String> = arrayListOf()

    /**
     * From here on the fields start with set values: an empty string, counts of 1 and "DEFAULT".
     */
    var touristCardId: String?="";
    var maxBelepesekSzama=1
    var szemelyekSzama=1
    var tssProgramAzonosito: String?="DEFAULT"
}
