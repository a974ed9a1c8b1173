/*
 * Three parallel slots: slot n pairs arn, kiszidn and kiszerelesnevn, all starting at zero or
 * empty.
 */
package hu.ixsavan.ixsavan

class kiszerelestype {
    var ar1: Double=0.0
    var ar2: Double=0.0
    var ar3: Double=0.0
    var kiszid1: Long=0
    var kiszid2: Long=0
    var kiszid3: Long=0
    var kiszerelesnev1: String=""
    var kiszerelesnev2: String=""
    var kiszerelesnev3: String=""
}
