/*
 * Fills one indented row with the label cim and the value ertek, followed by its converted amount
 * in brackets.
 */
package hu.ixsavan.ixsavan

internal class NapizarasFeltolt2Lambda49(private val cim: String, private val ertek: Double, private val rovid: String, private val arf: Double, private val penz: String) : Function1<adminlisttype, Unit> {
    override fun invoke(ujsor: adminlisttype) {
        ujsor.oszlop2ac = napizarasfeltolt2Szava(cim)
        // The bracket holds ertek times arf: ertek 3 and arf 400 put 1200 there, formatted by
        // napizarasfeltolt2Ts rather than napizarasfeltolt2Sz.
        ujsor.oszlop2bc = napizarasfeltolt2Sz(ertek) + " " + rovid + " (" + napizarasfeltolt2Ts(ertek * arf) + penz + ")"
        ujsor.margbal = 20
    }
}
