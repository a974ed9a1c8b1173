/*
 * Packages a callback and fixed text as a no-argument action calling it.
 */
package hu.ixsavan.ixsavan

private class FeketeGombBevitelValtozas(
    private val valtozas: (String) -> Unit,
    private val szoveg: String
) : () -> Unit {
    override fun invoke() {
        valtozas(szoveg)
    }
}
