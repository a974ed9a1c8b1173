/*
 * Runs a guest-count dialog: a numeric keypad edits the count held in szekszamf, and an optional
 * panel lists property groups for each guest. The constructor uses the table id and the
 * "tulkeres"/"tulkeresgyors" settings to decide which of the two panels to show, and it fills the
 * property list. Each keypad press restarts a one-second main-thread delay. When the delay ends,
 * vendegtulajdonsagfeltolt grows or shrinks vtulajdonsagok to match the typed count. Ok or Cancel
 * stops the delay, sets siker and passes the instance to kesz, which then reads szekszam and
 * siker.
 */
package hu.ixsavan.ixsavan

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * The result reaches the caller only through kesz, which runs once Ok or Cancel is pressed. The
 * constructor never calls kesz, even when it already sets siker to 1.
 */
class szekszamkeres(
    szekszam0: Int,
    val atulkeres: Int,
    asztal_id: Long,
    private val kesz: (szekszamkeres) -> Unit
) {
    /**
     * 1 means the count was accepted, either by Ok or because neither panel is shown. 0 means
     * cancelled.
     */
    var siker = 0
    /**
     * True only while a delayed refresh is posted, so igen_Click knows to run it at once instead
     * of dropping it.
     */
    private var timerfut = false
    var szekszam = szekszam0
    /**
     * While this is 1, the next digit replaces the displayed count instead of being appended. The
     * first digit press clears it.
     */
    var felulir = 1
    /**
     * Highest guest number already expanded into vtulajdonsagok. -1 means none, so the first fill
     * starts at guest 0.
     */
    private var elozoszekszam = -1

    /**
     * Plain list of the loaded groups, which Compose does not observe. vtulajdonsagok holds one
     * copy per guest and is a snapshot list, so the property panel redraws when it changes.
     */
    val tulajdonsagok = arrayListOf<tulajdonsagcsoporttype>()
    val vtulajdonsagok = mutableStateListOf<tulajdonsagcsoporttype>()

    /**
     * Backed by Compose state, so the count shown in szekgrid redraws on each keypad change. The
     * two visibility flags below work the same way.
     */
    private val szekszamfState = mutableStateOf("")
    var szekszamf: String
        get() = szekszamfState.value
        set(value) { szekszamfState.value = value }

    private val szekgridlathatoState = mutableStateOf(true)
    var szekgridlathato: Boolean
        get() = szekgridlathatoState.value
        set(value) { szekgridlathatoState.value = value }

    private val tulajdonsaggridlathatoState = mutableStateOf(true)
    var tulajdonsaggridlathato: Boolean
        get() = tulajdonsaggridlathatoState.value
        set(value) { tulajdonsaggridlathatoState.value = value }

    /**
     * The Handler uses the main looper, so timer1_Tick runs on the UI thread and can change the
     * state lists directly.
     */
    private val idozito = Handler(Looper.getMainLooper())
    private val timer1 = Runnable { timer1_Tick() }

    /**
     * Falls back to a fresh FruitBeallitas when App.beallitasok is null, so setting lookups always
     * have a receiver.
     */
    private val beall: FruitBeallitas
        get() {
            val beallitasok = App.beallitasok
            return beallitasok ?: FruitBeallitas()
        }

    init {
        szekszamkeress(szekszam0, atulkeres, asztal_id)
    }

    private fun szekszamkeress(szekszam: Int, atulkeres: Int, asztal_id: Long) {
        try {
            szekszamf = szekszam.toString()
            this.szekszam = szekszam

            // Example: with App.gepid 3, a table id of -300 hides the keypad panel.
            if (asztal_id == App.gepid.toLong() * -100) {
                szekgridlathato = false
            }

            // && binds tighter than ||, so either setting being "1" is enough, but only when
            // atulkeres is 0.
            if (beall.ertek("tulkeres") == "1" && atulkeres == 0 ||
                beall.ertek("tulkeresgyors") == "1" && atulkeres == 0
            ) {
                tulajdonsagfeltolt()
            } else {
                tulajdonsaggridlathato = false
            }

            // With no panel to show there is nothing to ask, so the count passed in counts as
            // accepted.
            if (!tulajdonsaggridlathato && !szekgridlathato) {
                siker = 1
            }
        } catch (ex: Exception) {
            // Errors go to globals.hiba with the message and stack trace and do not reach the
            // caller. The other methods below do the same.
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun tulajdonsagfeltolt() {
        try {
            // The settings are checked again here because this method is public and can run
            // outside the constructor.
            if (beall.ertek("tulkeres") == "1" || beall.ertek("tulkeresgyors") == "1") {
                tulajdonsagok.clear()
                tulajdonsagok.addAll(tulajdonsagcsoportokbetolt())

                // If no groups load, the property panel is hidden and vtulajdonsagok is left as it
                // is.
                if (tulajdonsagok.isEmpty()) {
                    tulajdonsaggridlathato = false
                } else {
                    vendegtulajdonsagfeltolt()
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun vendegtulajdonsagfeltolt() {
        try {
            // Uses the typed count, or szekszam if the field is not a number. A count of 0 is
            // treated as 1, so at least one guest gets properties.
            val aktszekszam = szekszamf.toIntOrNull() ?: szekszam
            val aktszekszama = if (aktszekszam == 0) 1 else aktszekszam
            // x numbers new entries on from the current list size: with 4 entries already there,
            // the next one added gets 5.
            var x = vtulajdonsagok.size

            // Add property groups only for the guests not yet listed
            for (i in (elozoszekszam + 1)..aktszekszama) {
                for (j in tulajdonsagok.indices) {
                    x += 1
                    vtulajdonsagok.add(
                        vendegcsoport(tulajdonsagok[j], i, j, x, szekszamkeresAlaptulSzuro)
                    )
                }
            }

            // Entries are removed only when the count went down, using the filter built from the
            // new count. elozoszekszam then drops to that count, so a later rise adds entries for
            // the higher guests again.
            if (aktszekszama < elozoszekszam) {
                vtulajdonsagok.removeAll(szekszamkeresAktSzekszamSzuro(Ref.IntRef().also { it.element = aktszekszama }))
            }

            elozoszekszam = aktszekszama
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    private fun timer1_Tick() {
        // Cleared first, because this tick is the pending refresh itself.
        timerfut = false
        if (tulajdonsaggridlathato) {
            vendegtulajdonsagfeltolt()
        }
    }

    // Restarts the one second delay before the property list is refreshed
    private fun timerujra() {
        // Removing the callback before posting keeps at most one tick pending. Quick presses
        // therefore push the refresh back, and it runs one second after the last press.
        idozito.removeCallbacks(timer1)
        timerfut = true
        idozito.postDelayed(timer1, 1000)
    }

    /**
     * Cancels any pending refresh. Ok and Cancel both call it, so no tick runs after kesz.
     */
    fun leall() {
        idozito.removeCallbacks(timer1)
        timerfut = false
    }

    fun szam1_Click(gomb: String) {
        // Example: pressing "3" then "9" gives "39". Pressing "5" then "2" would give 52, which is
        // refused, so "5" stays. Pressing "0" then "7" gives "7", because the text is rebuilt from
        // the parsed number.
        if (felulir == 1) {
            felulir = 0
            szekszamf = gomb
        } else {
            val uj = szekszamf + gomb
            val szam = uj.toIntOrNull()
            if (szam != null && szam < 40) {
                szekszamf = szam.toString()
            }
        }
        timerujra()
    }

    fun szamp_Click() {
        val szam = szekszamf.toIntOrNull()
        // Keeps the count between 0 and 39, the same limit the digit keys use. At 39 the plus key
        // does nothing.
        if (szam != null && szam + 1 < 40) {
            szekszamf = (szam + 1).toString()
        }
        timerujra()
    }

    fun szamm_Click() {
        val szam = szekszamf.toIntOrNull()
        if (szam != null && szam - 1 >= 0) {
            szekszamf = (szam - 1).toString()
        }
        timerujra()
    }

    fun nem_Click() {
        leall()
        // siker 0 tells the callback the count was dropped; szekszam keeps its earlier value.
        siker = 0
        kesz(this)
    }

    fun igen_Click() {
        // If the field is not a number, Ok does nothing: kesz is not called and any pending
        // refresh stays posted.
        val szam = szekszamf.toIntOrNull() ?: return
        // A refresh that is still pending runs now, so the property list matches the confirmed
        // count before kesz reads it.
        if (timerfut) {
            leall()
            if (tulajdonsaggridlathato) {
                vendegtulajdonsagfeltolt()
            }
        }
        szekszam = szam
        siker = 1
        kesz(this)
    }

    @Composable
    fun felulet() {
        // Example: with both panels the width is 302 + 573 = 875. With only the keypad it is 310,
        // and with only the properties it is 580. The amount above 300 and 570 becomes padding on
        // the facing sides: 2 and 3 dp, a 5 dp gap, when both are shown, and 10 dp when a panel is
        // alone.
        val szekszel = if (tulajdonsaggridlathato) 302 else 310
        val tulszel = if (szekgridlathato) 573 else 580
        val szel = (if (szekgridlathato) szekszel else 0) +
            (if (tulajdonsaggridlathato) tulszel else 0)

        felugro(szel, 550) {
            Row(
                modifier = Modifier.fillMaxWidth().height(490.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (szekgridlathato) {
                    Box(
                        modifier = Modifier
                            .width(szekszel.dp)
                            .fillMaxHeight()
                            .padding(end = (szekszel - 300).dp)
                    ) {
                        szekgrid()
                    }
                }

                if (tulajdonsaggridlathato) {
                    Box(
                        modifier = Modifier
                            .width(tulszel.dp)
                            .fillMaxHeight()
                            .padding(start = (tulszel - 570).dp)
                    ) {
                        tulajdonsaggrid()
                    }
                }
            }

            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Ok and Cancel sit at the bottom centre, over the panel row. Their handlers are
                // built from this instance.
                FeketeGomb(App.szava("Ok"), true, 130, 50, onClick = szekszamkeresFeluletIgen(this@szekszamkeres))
                FeketeGomb(App.szava("Mégsem"), true, 130, 50, onClick = szekszamkeresFeluletNem(this@szekszamkeres))
            }
        }
    }

    @Composable
    private fun szekgrid() {
        // Children of a Box stack in declaration order, so the white rounded panel is drawn first
        // and the count field and keypad sit on top of it.
        Box(modifier = Modifier.fillMaxSize()) {
            Text(
                text = App.szava("Vendégek száma"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp),
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 10.dp, top = 60.dp, bottom = 10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 70.dp, end = 10.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .border(2.dp, Color.Black, RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = szekszamf,
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The 320 dp height is split evenly between the four keypad rows by their weight of 1.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 150.dp, end = 10.dp)
                    .height(320.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Three rows of digits, then a row with minus, zero and plus. The step keys differ
                // from the digit keys in the seventh argument passed to FeketeGomb.
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("-", "0", "+")
                ).forEach { sorSzekszam ->
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        sorSzekszam.forEach { szekszam ->
                            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                                // "-" and "+" are matched first so they go to the step handlers.
                                // Every other label is a digit, handled by szam1_Click.
                                if (szekszam == "-") {
                                    FeketeGomb("-", true, 0, 1000, false, 30, true, false, true, false, false, false, false) {
                                        szamm_Click()
                                    }
                                } else if (szekszam == "+") {
                                    FeketeGomb("+", true, 0, 1000, false, 30, true, false, true, false, false, false, false) {
                                        szamp_Click()
                                    }
                                } else {
                                    FeketeGomb(szekszam, true, 0, 1000, false, 30, false, false, true, false, false, false, false) {
                                        szam1_Click(szekszam)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun tulajdonsaggrid() {
        Box(modifier = Modifier.fillMaxSize()) {
            Text(
                text = App.szava("Tulajdonságok"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp),
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // As in szekgrid, this white panel is drawn first, under the scrolling list.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 60.dp, end = 10.dp, bottom = 10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 10.dp, top = 70.dp, end = 20.dp, bottom = 20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each guest's group entry gets its own selector, which is passed the whole list
                // and 3. Reading the snapshot list here makes the panel recompose when entries are
                // added or removed.
                vtulajdonsagok.forEach { cs ->
                    tulajdonsagvalaszt(cs, vtulajdonsagok, 3)
                }
            }
        }
    }
}
