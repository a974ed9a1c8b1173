/*
 * Holds one VAT rate's net, VAT and gross values and flags, and builds a short label from them.
 */
package hu.ixsavan.ixsavan.tableload

class afabonttype(@JvmField var szernev: String) {
    var afaid: Long = 0
    var afanev: String? = null
    var netto: Double = 0.0
    var afa: Double = 0.0
    var brutto: Double = 0.0
    var afa_ertek: Double = 0.0
    var szervizdije: Int = 0
    var drse: Int = 0
    var reggelie: Int = 0
    val gyorsnev: String
        get() {
            // Example: szervizdije 1, szernev "Szerviz", afa_ertek 27.0 gives "Szerviz 27%", and
            // any other szervizdije gives "27%", because Math.ToString strips the trailing zeros.
            return (if (szervizdije == 1) szernev + " " + Math.ToString(afa_ertek) else Math.ToString(afa_ertek)) + "%"
        }
}
