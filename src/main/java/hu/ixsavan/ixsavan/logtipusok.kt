/*
 * String keys for log entry types; each value matches its constant name exactly, case included, so
 * Checkin, Checkout, Check10 and VIP are capitalized and the rest lowercase.
 */
package hu.ixsavan.ixsavan

/**
 * Each entry is a const val, so its text is inlined into callers at compile time.
 */
object logtipusok {
    const val Checkin = "Checkin"
    const val Checkout = "Checkout"
    const val Check10 = "Check10"
    const val fizetes = "fizetes"
    const val reszfizetes = "reszfizetes"
    const val torlesall = "torlesall"
    const val elvitel = "elvitel"
    const val athelyezes = "athelyezes"
    const val torles = "torles"
    const val termekfelutes = "termekfelutes"
    const val kedvezmeny = "kedvezmeny"
    const val tetelkedvezmeny = "tetelkedvezmeny"
    const val zaras = "zaras"
    const val nyitas = "nyitas"
    const val szerviz = "szerviz"
    const val storno = "storno"
    const val elonyugta = "elonyugta"
    const val VIP = "VIP"
}
