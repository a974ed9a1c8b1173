/*
 * Builds a record whose ids and datum are copied from App and globals at construction, so that
 * state must be set first; tipus and field1 to field3 start empty.
 */
package hu.ixsavan.ixsavan

class fruitlogtype {
    var asztal_rendeles_id:Long
    var user_id:Long
    var helyszin_id:Long
    var munkanap_id:Long
    var gep_id:Long
    var datum:String
    var tipus:String
    var asztal_id:Long? = null
    var hivatkozas_id:Long? = null
    var field1:String
    var field2:String
    var field3:String

    init {
        // Without a current termekform the order id becomes -1.
        asztal_rendeles_id = App.termekform?.asztalrendelesid ?: -1
        user_id = globals.userid
        helyszin_id = App.helyszin
        munkanap_id = App.aktmunkanap
        gep_id = App.gepid
        datum = globals.curtime()
        tipus = ""
        field1 = ""
        field2 = ""
        field3 = ""
    }

}
