/*
 * Mutable holder: kulfoldi defaults to false, latogatokLakohelye to empty.
 */
package hu.ixsavan.ixsavan

class latogatoiAdatoktype {
    var kulfoldi: Boolean=false
    var latogatokLakohelye: String=""
}
