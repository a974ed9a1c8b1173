/*
 * Stateless predicate selecting tulajdonsagtype items whose alaptul equals 1.
 */
package hu.ixsavan.ixsavan

// Az alaptulajdonsagok szurese (alaptul == 1).
object szekszamkeresAlaptulSzuro : (tulajdonsagtype) -> Boolean {
    override fun invoke(t: tulajdonsagtype) = t.alaptul == 1
}
