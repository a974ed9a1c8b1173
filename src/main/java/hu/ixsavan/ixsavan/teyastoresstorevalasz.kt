/*
 * address holds the nested address object; absent keys leave fields null.
 */
package hu.ixsavan.ixsavan

/** One store of the stores reply: id, name and address (Gson; JSON keys). */
class teyastoresstorevalasz {
    var id: String? = null
    var name: String? = null
    var address: teyastoresaddressvalasz? = null
}
