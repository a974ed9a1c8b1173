/*
 * Mutable holder in which the two counts default to 0 and every other field defaults to null, so
 * code reading it must handle null for each of those fields.
 */
package hu.ixsavan.ixsavan

class gepchecktype {
    var maxgepszam:Long = 0
    var nyitottasztal: String? = null
    var rendelesek:String?=null
    var rendeles_kifizetes:String?=null
    var asztal_rendeles_korok:String?=null
    var asztal_rendeles_nevek:String?=null
    var asztal_rendeles_kupon:String?=null
    var szinkronnullazas:Int=0
    var apikey:String?=null
    var aktuser:String?=null
    var aktholvan:String? = null
    var aktasztal:String?=null
    /**
     * This is the only numeric field here that can be null.
     */
    var aktasztalid:Long?=null
    var tulajdonsag_vendeg: String? = null
    var hazhozwoltidk: String? = null
    var hazhozhonlapidk: String? = null
    var hazhoznetpinceridk: String? = null
    var rendelesmodositokidk: String? = null
    var borravalo: String? = null
    var asztalrendelesek: String? = null
}
