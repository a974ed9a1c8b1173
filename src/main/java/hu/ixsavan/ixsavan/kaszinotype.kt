package hu.ixsavan.ixsavan

/** Egy kaszinóvendég a szerver /kaszinovendegek/ listájából. */
class kaszinotype {
    var uuid: String? = null
    var lastname: String? = null
    var firstname: String? = null
    var grade: String? = null
    var portrait: String? = null
}
