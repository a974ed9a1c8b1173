/*
 * Routes a keypad label to kedvezmenyjog: "<" calls szamvissza_Click, "Enter" calls
 * szamenter_Click, any other label goes to szam_Click.
 */
package hu.ixsavan.ixsavan

internal class KedvezmenyjogSzamLambda(private val g: String, private val owner: kedvezmenyjog) : () -> Unit {
    override fun invoke() {
        when (g) {
            "<" -> owner.szamvissza_Click()
            "Enter" -> owner.szamenter_Click()
            else -> owner.szam_Click(g)
        }
    }
}
