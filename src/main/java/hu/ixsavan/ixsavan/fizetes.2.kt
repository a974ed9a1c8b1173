package hu.ixsavan.ixsavan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import hu.ixsavan.ixsavan.tableload.Math
import hu.ixsavan.ixsavan.tableload.MidpointRounding
import hu.ixsavan.ixsavan.tableload.afabonttype
import hu.ixsavan.ixsavan.tableload.fizetestype
import hu.ixsavan.ixsavan.tableload.termekgridtyp_alap

/**
 * Payment state for one bill; most fields are snapshot state so Compose screens recompose when
 * they change.
 */
class fizetes(private val f: termekfelutes, fizetgrid0: List<termekgridtyp_alap>) {

    class szamlasor(val darab: String, val nev: String, val osszeg: String, val modosito: Boolean)

    var fizetve = 0
    private var vipegyenlegertek = 0.0
    private var viplimitertek = 0.0
    var fizetgrid: List<termekgridtyp_alap> = fizetgrid0
        private set
    private var elvitelaktivState by mutableStateOf(false)
    var elvitelaktiv
        get() = elvitelaktivState
        set(value) { elvitelaktivState = value }
    val nyelvek = szamlanyelvek()
    val zaszlok: SnapshotStateList<Int>
        get() = nyelvek.zaszlok

    var aktivnyelv
        get() = nyelvek.aktivnyelv
        /**
         * Setter is private; the active language lives in nyelvek, so this only forwards to it.
         */
        private set(value) { nyelvek.aktivnyelv = value }
    private var elvborszazState by mutableStateOf(0)
    private var elvborlathatoState by mutableStateOf(false)
    var elvborszaz
        get() = elvborszazState
        private set(value) { elvborszazState = value }
    var elvborlathato
        get() = elvborlathatoState
        private set(value) { elvborlathatoState = value }
    var kerekitesvissza = 0.0
    private val kerek: MidpointRounding = MidpointRounding.AwayFromZero
    /**
     * Falls back to a default settings object when App.beallitasok is null, so reads through b
     * never fail on missing settings.
     */
    private val b: FruitBeallitas
        get() = App.beallitasok ?: FruitBeallitas()
    /**
     * Slots 0..11 are valid currency buttons, with slot 11 (osszegkedvgomb) included; -1 or any
     * out-of-range index yields no currency.
     */
    private fun aktpenznem() = if (aktivgomb in 0..osszegkedvgomb) penzgombok[aktivgomb] else null
    /**
     * The amount-style discount is offered only when the permission flag is 1 and the setting
     * "osszegszeru" is "1".
     */
    fun osszegkedvlathato(): Boolean = jogos.kedvezmeny == 1 && b.ertek("osszegszeru") == "1"
    /**
     * Twelve slots, pre-filled with null so indexing by button number never goes out of range.
     */
    val penzgombok: SnapshotStateList<penznemtype?> = mutableStateListOf<penznemtype?>().apply {
        for (i in 0 until 12) add(null)
    }
    private val osszegkedvgomb = 11
    private var vipegyenlegszovegState by mutableStateOf("")
    var vipegyenlegszoveg
        get() = vipegyenlegszovegState
        set(value) { vipegyenlegszovegState = value }
    private var viplimitszovegState by mutableStateOf("")
    var viplimitszoveg
        get() = viplimitszovegState
        set(value) { viplimitszovegState = value }
    private var aktivgombState by mutableStateOf(-1)
    var aktivgomb
        get() = aktivgombState
        set(value) { aktivgombState = value }
    val fizeteslist = mutableStateListOf<fizetestype>()
    private var kijeloltsorState by mutableStateOf(-1)
    var kijeloltsor
        get() = kijeloltsorState
        set(value) { kijeloltsorState = value }
    private var fizetosszegState by mutableStateOf("")
    var fizetosszeg
        get() = fizetosszegState
        set(value) { fizetosszegState = value }
    private var fizetesosszege = 0.0
    var fizetesosszeg
        get() = fizetesosszege
        set(value) {
            fizetesosszege = value
            // The paid-off test adds the tip left from change (elvaltborravalo) to the amount due
            // and counts the coupon discount as paid; e.g. due 1000, tip 0, paid 800, coupon 200
            // gives 0, so the bill counts as settled.
            if (fizetendoosszeg_total + elvaltborravalo - fizetesosszege - kuponkedvezmeny <= 0) {
                // Ha teljesen kifizettük a számlát
                fennmaradoszoveg = "0" + App.alappenznem
                // On full payment the surplus over the amount due shows as tip; elvaltborravalo is
                // left out here, so the tip text shows the whole overpayment, not just the part
                // beyond an already kept tip.
                borravaloszoveg = globals.szamformaz(Math.Round(fizetesosszege + kuponkedvezmeny - fizetendoosszeg_total, App.alappenzkerek)) + App.alappenznem
                // The main pay action is enabled only once the remainder reaches zero or less.
                nagyfizetenabled = true
            } else {
                // Remaining amount uses the same terms as the test above, rounded to
                // App.alappenzkerek decimals with MidpointRounding as Math.Round applies it.
                fennmaradoszoveg = globals.szamformaz(Math.Round(fizetendoosszeg_total + elvaltborravalo - kuponkedvezmeny - fizetesosszege, App.alappenzkerek)) + App.alappenznem
                borravaloszoveg = "0" + App.alappenznem
                nagyfizetenabled = false
            }
        }
    private var valtozasState by mutableStateOf(0)
    var valtozas
        get() = valtozasState
        set(value) { valtozasState = value }
    val szamlalista = mutableStateListOf<szamlasor>()
    val afalist = mutableStateListOf<afabonttype>()
    val fizetendolist = mutableStateListOf<fizetendotype>()
    var fizetendoosszeg = 0.0
    var fizetendoosszeg_tetel = 0.0
    var fizetendoosszeg_total = 0.0
    var maxosszegkedv = 0.0
    private var fizetendoszovegState by mutableStateOf("")
    var fizetendoszoveg
        get() = fizetendoszovegState
        set(value) { fizetendoszovegState = value }
    private var fennmaradoszovegState by mutableStateOf("")
    var fennmaradoszoveg
        get() = fennmaradoszovegState
        set(value) { fennmaradoszovegState = value }
    private var borravaloszovegState by mutableStateOf("")
    var borravaloszoveg
        get() = borravaloszovegState
        set(value) { borravaloszovegState = value }
    private var borravalocimkeState by mutableStateOf("")
    var borravalocimke
        get() = borravalocimkeState
        set(value) { borravalocimkeState = value }
    private var nagyfizetenabledState by mutableStateOf(false)
    var nagyfizetenabled
        get() = nagyfizetenabledState
        set(value) { nagyfizetenabledState = value }
    private var borravalogomblathatoState by mutableStateOf(false)
    var borravalogomblathato
        get() = borravalogomblathatoState
        set(value) { borravalogomblathatoState = value }
    private var visszajaroaktivState by mutableStateOf(false)
    var visszajaroaktiv
        get() = visszajaroaktivState
        set(value) { visszajaroaktivState = value }
    var elvaltborravalo = 0.0
    var kuponkedvezmeny = 0.0
    var reszfizetes = 0
    var sikeresfizetes = 0
    private var fejleckepState by mutableStateOf<Any?>(null)
    var fejleckep
        get() = fejleckepState
        set(value) { fejleckepState = value }
    private var fejlec2kepState by mutableStateOf<Any?>(null)
    var fejlec2kep
        get() = fejlec2kepState
        set(value) { fejlec2kepState = value }
    private var szamlainfokepState by mutableStateOf<Any?>(null)
    var szamlainfokep
        get() = szamlainfokepState
        set(value) { szamlainfokepState = value }
    private var lableckepState by mutableStateOf<Any?>(null)
    var lableckep
        get() = lableckepState
        set(value) { lableckepState = value }
    var prioszamlaablak
        get() = prioszamlaablakState
        set(value) {
            prioszamlaablakState = value
        }
    private var prioszamlaablakState by mutableStateOf<Any?>(null)
    var szamlazzablak
        get() = szamlazzablakState
        set(value) {
            szamlazzablakState = value
        }
    private var szamlazzablakState by mutableStateOf<Any?>(null)
    private var elonyugtafutState by mutableStateOf(false)
    var elonyugtafut
        get() = elonyugtafutState
        set(value) { elonyugtafutState = value }

    /**
     * Decides whether payment type id is offered; ids not listed are always allowed.
     */
    private fun tamogatott(id: Long, alappenznem: Int): Boolean = when (id) {
        // VIP payment needs viptipus 0 on the order and the vipfizet permission.
        2L -> f.viptipus == 0L && jogos.vipfizet == 1 //VIP

        // Allowed only with a non-empty "sabeekey" and an empty "previologin" setting.
        7L -> b.ertek("sabeekey") != "" && b.ertek("previologin") == "" //SABEE

        // These ids are never offered.
        6L, 8L, 9L, 10L, 11L, -> false

        // Offered only when the base currency code is not 1.
        12L, 13L -> alappenznem != 1

        else -> true
    }
}
