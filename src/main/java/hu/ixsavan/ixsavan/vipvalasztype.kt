/*
 * Immutable holder of a Long id, four Double values and an Int.
 */
package hu.ixsavan.ixsavan

class vipvalasztype(
    val vipid: Long,
    val egyenleg: Double,
    val vk_points: Double,
    val vk_money: Double,
    val leemeet: Double,
    val dbid: Int)
