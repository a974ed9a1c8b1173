/*
 * Mutable settings holder: both times start null, idoszak starts at "-1" and every filter string
 * starts empty.
 */
package hu.ixsavan.ixsavan

class napizarasparam {
    var nyitas_ido:String?=null
    var vanmunkanap = false
    var zaras_ido:String?=null
    var idoszak = "-1"
    var szuro = ""
    var szuro2 = ""
    var szuro3 = ""
    var szurofejlec = ""
    var viptranszuro = ""
}
