/*
 * Plain data holder: every string field starts null and stays null until set, fizosszeg starts at
 * 0.0, and @JvmField exposes each property to Java as a public field without getter or setter.
 */
package hu.ixsavan.ixsavan.tableload

class vivovalasz {
    @JvmField var auth: String? = null
    @JvmField var cardholdername: String? = null
    @JvmField var cardholderprint: String? = null
    @JvmField var cardnum: String? = null
    @JvmField var cardtype: String? = null
    @JvmField var datum: String? = null
    @JvmField var datumstring: String? = null
    @JvmField var expirationdate: String? = null
    @JvmField var nyomtatasiadatok: String? = null
    @JvmField var stan: String? = null
    @JvmField var tid: String? = null
    @JvmField var transzam: String? = null
    @JvmField var respMessageResp: String? = null
    @JvmField var orderCode: String? = null
    @JvmField var fizosszeg: Double = 0.0

}
