/*
 * Selects the tie-breaking rule for Math.Round: to even or away from zero.
 */
package hu.ixsavan.ixsavan.tableload

enum class MidpointRounding {
    ToEven,
    AwayFromZero
}
