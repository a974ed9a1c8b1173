/*
 * Holds one field name and its value.
 */
package hu.ixsavan.ixsavan

class instantszinkronsortype {
    var mezonev: String = ""
        set(value) { field = value }
        get() = field
    var mezoertek: String = ""
        set(value) { field = value }
        get() = field
    constructor() {
    }
    /**
     * Stores the value after passing it through globals.Base64EncodeUTF8; assigning mezoertek
     * directly stores it unchanged.
     */
    constructor(mezonev: String, mezoertek: String) {
        this.mezonev = mezonev
        this.mezoertek = globals.Base64EncodeUTF8(mezoertek)
    }
}
