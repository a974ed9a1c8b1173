/*
 * Plain holder of three read-only values; two instances with equal values still compare unequal.
 */
package hu.ixsavan.ixsavan

class ElvitelmindElvsor(
    val rendelesid: Long,
    val modositoid: Long,
    val felar: Double,
)
