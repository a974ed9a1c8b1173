/*
 * Plain mutable holder: an optional array of szinkrontablatypetablak plus id, key, platform and
 * version fields.
 */
package hu.ixsavan.ixsavan

class szinkrontablatype
{
    var tablak: Array<szinkrontablatypetablak>? = null
    var gepid = 0L
    var helyszin = 0L

    var apikey: String? = null
    var platform: String? = null
    var verzio: String? = null

    var elsoszinkron = 0
}
