/*
 * Plain mutable record of numeric and string fields with no logic.
 */
package hu.ixsavan.ixsavan

class borravalolistatype {
    var arfolyam=0.0
    var borravalo_osszeg=0.0
    var kesz=0
    var penznem=0L
    var adoparos1=""
    var adoparos2=""
    var ntakparos=""
}
