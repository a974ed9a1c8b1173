/*
 * Holds links plus an apikey read from settings, empty if unavailable.
 */
package hu.ixsavan.ixsavan

class kepekletoltes {
    var apikey: String = App.beallitasok?.ertek("apikey") ?: ""
    var linkek: MutableList<String> = mutableListOf()
}
