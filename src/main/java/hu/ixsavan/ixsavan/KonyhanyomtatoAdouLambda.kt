/*
 * Callback that runs konyhanyomtato.adougyinyomtatas with an empty string and returns true only
 * when volthiba is 0.
 */
package hu.ixsavan.ixsavan

internal class KonyhanyomtatoAdouLambda(private val beallitas: FruitBeallitas, private val printparameters: printparameters2) :
    () -> Boolean {
    override fun invoke(): Boolean = konyhanyomtato.adougyinyomtatas(beallitas, printparameters, "").volthiba == 0
}
