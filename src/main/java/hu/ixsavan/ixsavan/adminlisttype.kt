/*
 * Plain mutable holder with two Boolean flags, two Int values starting at 0, and nullable String
 * fields grouped under the oszlop1, oszlop2 and oszlop3 prefixes, all null until set.
 */
package hu.ixsavan.ixsavan

class adminlisttype {
    var felkover: Boolean = false
    var vonal: Boolean = false
    var margbal: Int = 0
    var margalso: Int = 0
    var oszlop1: String? = null
    var oszlop2a: String? = null
    var oszlop2ab: String? = null
    var oszlop2ac: String? = null
    var oszlop2ad: String? = null
    var oszlop2bb: String? = null
    var oszlop2bc: String? = null
    var oszlop2b: String? = null
    var oszlop2bd: String? = null
    var oszlop3a: String? = null
    var oszlop3a2: String? = null
    var oszlop3b: String? = null
    var oszlop3b2: String? = null
    var oszlop3c: String? = null
    var oszlop3c2: String? = null
}
