/*
 * Holds the state and draws the dialog for a customer's billing details: tax number, group, name,
 * postal code, city, address, e-mail, note, an e-invoice flag and, when idoselathato is set, a
 * payment due date. Each change to the tax number restarts a 500 ms main-thread timer. When it
 * fires with 11 characters, a background lookup through navadoszam fills name, city, postal code
 * and address, and the result is applied back on the UI thread. Ok checks the required fields and
 * passes this object to the kesz callback, while Mégsem passes null. adatokba then copies the
 * trimmed values into szamlazzhuszamlaadatok.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.ixsavan.App.Companion.szava
import hu.ixsavan.ixsavan.App.Companion.uzenet
import java.util.Calendar

/**
 * kesz is called with this instance once Ok passes validation, or with null on cancel.
 * idoselathato switches the due-date picker on and makes the dialog taller.
 */
class szamlazzhuszamla(private val ablak: FruitForm, val idoselathato: Boolean, private val kesz: (szamlazzhuszamla?) -> Unit) {
    var adoszam by mutableStateOf("")
    var csoport by mutableStateOf("")
    var nev by mutableStateOf("")
    var ira by mutableStateOf("")
    var varos by mutableStateOf("")
    var cim by mutableStateOf("")
    var email by mutableStateOf("")
    var megjegyzes by mutableStateOf("")
    var eszamla by mutableStateOf(false)

    /**
     * True while a lookup thread is running. It disables Ok and puts a spinner overlay over the
     * dialog.
     */
    var keres by mutableStateOf(false)
    /**
     * The last tax number sent to lookup. Retyping the same complete number does not query again
     * until the field is shortened below 11 characters.
     */
    private var elozokereses = ""

    /**
     * Uses the main looper, so adoszamcheck runs on the UI thread and can read and write the
     * Compose state directly.
     */
    private val idozito = Handler(Looper.getMainLooper())
    private val kereso = Runnable { adoszamcheck() }

    /**
     * Today's date comes from globals.curtim(). The starting year, month and day below bound the
     * date picker, which can't go before today.
     */
    private val ma = Calendar.getInstance().apply { time = globals.curtim() }
    private val minev = ma.get(Calendar.YEAR)
    /**
     * Calendar.MONTH is zero-based, so January is stored here as 1.
     */
    private val minhonap = ma.get(Calendar.MONTH) + 1
    private val minnap = ma.get(Calendar.DAY_OF_MONTH)
    var ev by mutableStateOf(minev)
        private set
    var akthonap by mutableStateOf(minhonap)
        private set
    /**
     * Unlike ev and akthonap, aktnap has a public setter because a tap on a day cell in the grid
     * writes it directly.
     */
    var aktnap by mutableStateOf(minnap)

    val okenabled: Boolean
        get() {
            // Enabled only for an empty number or one of 11 or more characters. Lengths 1 to 10
            // count as unfinished: "1234" disables Ok, while "" and "12345678901" allow it. It is
            // also disabled while a lookup runs.
            return !(adoszam.length in 1..10) && !keres
        }

    /**
     * Formats the due date as year-month-day with zero padding. For example, akthonap 3 and aktnap
     * 7 give ev followed by -03-07.
     */
    val aktdatum get() = "$ev-${akthonap.toString().padStart(2, '0')}-${aktnap.toString().padStart(2, '0')}"

    fun adoszam_valt(uj : String) {
        try {
            adoszam = uj
            // Any pending check is cancelled first, so only the last keystroke within 500 ms
            // triggers a lookup.
            idozito.removeCallbacks(kereso)
            if (adoszam.length in 1..10) {
                // An incomplete number clears the memory of the last lookup, so completing the
                // same number again queries anew.
                elozokereses = ""
            } else {
                // Also scheduled for an empty or overlong number, but adoszamcheck returns at once
                // for any length other than 11.
                idozito.postDelayed(kereso, 500)
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message +  globals.stacktrace(ex))
        }
    }

    fun email_valt(uj : String) {
        try {
            email = uj
            // The e-invoice flag is meaningless without an address, so clearing the e-mail also
            // clears the flag.
            if (email == "")
                eszamla = false
        } catch (ex: Exception) {
            globals.hiba(ex.message +  globals.stacktrace(ex))
        }
    }

    private fun adoszamcheck(){
        try {
            // Returns while a lookup is already running, because okenabled is false when keres is
            // true.
            if (!okenabled)
                return
            if (adoszam.length != 11) {
                return
            }
            if (elozokereses == adoszam)
                return
            // Without lookup access only an error is logged, and the user fills in the fields by
            // hand.
            if (!navadoszam.elerheto()) {
                globals.hiba("szamlazzhuszamla: az adószám-lekérdezéshez nincs számlázz.hu kulcs (Beállítások: szamlazzhu), kézi kitöltés")
                return
            }
            elozokereses = adoszam
            // The number is captured now, so the thread queries the value that was on screen when
            // the timer fired.
            val keresett = adoszam
            keres = true
            // The network lookup runs off the main thread. Only its result is posted back through
            // runOnUiThread, where keres is reset before the fields are filled.
            Thread({
                val r = navadoszam.lekeres(keresett)
                ablak.runOnUiThread{
                    try {
                        keres = false
                        if (r == null) {
                            uzenet(ablak, szava("Adatok lekérése sikertelen!"), null)
                        } else {
                            nev = r.nev
                            varos = r.varos
                            ira = r.ira
                            // Joins street and house number with one space, and only when both are
                            // present. "Fő utca" and "12" give "Fő utca 12", while an empty street
                            // with "12" gives "12".
                            var c = r.utca
                            if (r.hazszam != "") {
                                if (c != "")
                                    c += " "
                                c += r.hazszam
                            }
                            cim = c
                        }
                    } catch (ex: Exception) {
                        globals.hiba(ex.message + globals.stacktrace(ex))
                    }
                }
            }, "szamlazzhuszamla").start()
        } catch (ex: Exception) {
            // Resets the spinner if the lookup could not be started.
            keres = false
            globals.hiba(ex.message +  globals.stacktrace(ex))
        }
    }

    fun torles_Click() {
        try {
            // Goes through adoszam_valt so the pending timer is cancelled. Goes through email_valt
            // so eszamla is cleared too.
            adoszam_valt("")
            cim = ""
            nev = ""
            email_valt("")
            ira = ""
            varos = ""
            megjegyzes = ""
        } catch (ex: Exception) {
            globals.hiba(ex.message +  globals.stacktrace(ex))
        }
    }

    fun ok_Click() {
        try {
            // Checked again here, so a click on a stale enabled button is ignored.
            if (!okenabled)
                return
            // The required fields are checked in the order name, address, city. Only the first
            // empty one is reported.
            if (nev == "") {
                uzenet(ablak, szava("A név mezőt kötező kitölteni!"), null)
                return
            }
            if (cim == "") {
                uzenet(ablak, szava("A cím mezőt kötező kitölteni!"), null)
                return
            }
            if (varos == "") {
                uzenet(ablak, szava("A város mezőt kötező kitölteni!"), null)
                return
            }
            // Cancels a pending timer, so no lookup starts after the dialog has been confirmed.
            idozito.removeCallbacks(kereso)
            kesz(this)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun megsem_Click() {
        try {
            // Cancels a pending lookup timer before the dialog is closed without data.
            idozito.removeCallbacks(kereso)
            kesz(null)
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun adatokba() {
        try {
            szamlazzhuszamlaadatok.adoszam = adoszam.trim()
            szamlazzhuszamlaadatok.csoport = csoport.trim()
            szamlazzhuszamlaadatok.nev = nev.trim()
            szamlazzhuszamlaadatok.varos = varos.trim()
            szamlazzhuszamlaadatok.cim = cim.trim()
            szamlazzhuszamlaadatok.ira = ira.trim()
            szamlazzhuszamlaadatok.email = email.trim()
            // The flag is stored as 1 or 0.
            szamlazzhuszamlaadatok.eszamla = if (eszamla) 1 else 0
            // The due date is copied even when the picker was hidden; in that case it is today's
            // date.
            szamlazzhuszamlaadatok.fizetesiHataridoDatum = aktdatum
            szamlazzhuszamlaadatok.megjegyzes = megjegyzes.trim()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * True when the shown month is the starting month. Earlier days and earlier months are then
     * unavailable.
     */
    private fun minhonape(): Boolean {
        return ev == minev && akthonap == minhonap
    }

    private fun honapkitesz() {
        // After a month change, the day resets to today's day in the starting month, otherwise to
        // 1. Day 1 exists in every month, so aktnap always stays valid.
        aktnap = if (minhonape()) minnap else 1
    }

    fun honapvissza() {
        try {
            // Navigation back stops at the starting month. Going forward has no limit.
            if (minhonape())
                return
            if (akthonap > 1)
                akthonap = akthonap - 1
            else {
                // Going back from January wraps to December of the previous year.
                akthonap = 12
                ev -= 1
            }
            honapkitesz()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun honapelore() {
        try {
            if (akthonap < 12)
                akthonap = akthonap + 1
            else {
                // Going forward from December wraps to January of the next year.
                akthonap = 1
                ev += 1
            }
            honapkitesz()
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @Composable
    private fun datumvalaszto2() {
        val honapnapszam : Int
        val elsonap : Int
        run { // honapnapszam és elsőnap meghatározása
            val naptar = Calendar.getInstance()
            naptar.clear()
            // After clear(), only year, month and day 1 are set, giving the first day of the shown
            // month.
            naptar.set(ev, akthonap - 1, 1)
            honapnapszam = naptar.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Maps Calendar's Sunday=1 through Saturday=7 to a Monday-first column. Monday (2)
            // gives (2+5)%7=0, Wednesday (4) gives 2, and Sunday (1) gives 6.
            elsonap = (naptar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        }

        val honapok = listOf("Január", "Február", "Március", "Április", "Május", "Június", "Július", "Augusztus", "Szeptember", "Október", "November", "December")
        // This Boolean local shadows the Int field minhonap within the composable.
        val minhonap = minhonape()

        Column(modifier = Modifier
            .size(300.dp)
            .background(Color.White))
        {
            Row(modifier = Modifier
                .fillMaxWidth()
                .weight(1f), verticalAlignment = Alignment.Top)
            {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    FeketeGomb("<<<", true, 0, 42) { honapvissza() }
                }
                Box(modifier = Modifier.weight(3f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    // The year is shown only when it differs from the starting year.
                    Text(
                        text = ((if (ev != minev) "$ev " else "") + szava(honapok[akthonap-1])),
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    FeketeGomb(">>>", true, 0, 42) { honapelore() }
                }
            }
            Row(modifier = Modifier
                .fillMaxWidth()
                .weight(1f), verticalAlignment = Alignment.CenterVertically)
            {
                // The weekday headers start on Monday, matching the column order from elsonap.
                for (n in listOf("H", "K", "Sze", "Cs", "P", "Szo", "V"))
                    Text(
                        text = szava(n),
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
            }
            // Six rows of seven cells make 42 slots. At most 6 leading blanks plus 31 days need
            // 37, so every month fits.
            for (sor in 0..5)
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f))
                {
                    for (oszlop in 0..6) {
                        // Turns a grid cell into a day of the month. With elsonap 2, row 0 column
                        // 2 gives day 1, and row 1 column 0 gives day 6.
                        val d = sor * 7 + oszlop - elsonap + 1
                        // Days outside the month, and days before today in the starting month,
                        // become equal-weight spacers so the columns stay aligned.
                        if (d in 1..honapnapszam && (!minhonap || d >= minnap))
                            Box(modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .border(1.dp, Color.Blue)
                                .background(if (d == aktnap) Color(0xFFADD8E6) else Color.Transparent).nemvillanokatt()
                            {
                                aktnap = d
                            }, contentAlignment = Alignment.Center)
                            {
                                Text(
                                    text = d.toString(), color = Color.Black, fontSize = 15.sp
                                )
                            }
                        else
                            Spacer(modifier = Modifier.weight(1f))
                    }
                }
        }
    }

    @Composable
    fun felulet() {
        // A half-transparent layer fills the screen behind the dialog.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color(0x7f000000)).nemvillanokatt(), contentAlignment = Alignment.Center)
        {
            Box(modifier = Modifier
                .size(724.dp, if (idoselathato) 740.dp else 450.dp).FruitHatter(3))
            {
                // The 75 dp bottom padding leaves room for the button row, which is aligned to the
                // bottom of the same box.
                Column(modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            start = 10.dp,
                            top = 10.dp,
                            end = 10.dp,
                            bottom = 75.dp
                        ).FruitHatter(2)
                    .padding(
                        start = 10.dp,
                        top = 10.dp,
                        end = 0.dp,
                        bottom = 10.dp
                    )
                    , horizontalAlignment = Alignment.Start
                    , verticalArrangement = Arrangement.spacedBy(4.dp))
                {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top)
                    {
                        // Goes through adoszam_valt rather than a direct assignment, so every
                        // keystroke restarts the lookup timer.
                        bevitelimezo(szava("Adószám: (Kötőjelek nélkül)"), adoszam, Modifier.weight(2f).height(50.dp), textAlign = TextAlign.Start) {
                            adoszam_valt(it)
                        }
                        bevitelimezo(szava("Csoport:"), csoport, Modifier.weight(1f).padding(horizontal = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                            csoport = it
                        }
                    }
                    bevitelimezo(szava("Név:"), nev, Modifier.fillMaxWidth().padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                        nev = it
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top)
                    {
                        bevitelimezo(szava("Irányító szám:"), ira, Modifier.weight(1f).padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                            ira = it
                        }
                        bevitelimezo(szava("Város:"), varos, Modifier.weight(2f).padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                            varos = it
                        }
                    }
                    bevitelimezo(szava("Cím:"), cim, Modifier.fillMaxWidth().padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                        cim = it
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically)
                    {
                        bevitelimezo(szava("E-mail:"), email, Modifier.weight(1f).padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                            email_valt(it)
                        }
                        Box(modifier = Modifier.width(230.dp).padding(start = 10.dp, end = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The checkbox is enabled only with a non-empty e-mail. The lambda
                            // checks this again before storing the value.
                            checkbox2(szava("E-számla:"), eszamla, email != "") {
                                if (email != "")
                                    eszamla = it
                            }
                        }
                    }
                    bevitelimezo(szava("Megjegyzés:"), megjegyzes, Modifier.fillMaxWidth().padding(end = 10.dp).height(50.dp), textAlign = TextAlign.Start) {
                        megjegyzes = it
                    }
                    if (idoselathato) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top)
                        {
                            Text(
                                text = szava("Fizetési határidő:"),
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.width(165.dp)
                            )
                            datumvalaszto2()
                        }
                    }
                }
                Row(modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp)
                    , horizontalArrangement = Arrangement.spacedBy(20.dp)
                    , verticalAlignment = Alignment.Top)
                {
                    FeketeGomb(szava("Adatok törlése"), true, 150 , 50){torles_Click()}
                    // Ok follows okenabled, so it is greyed out for a 1 to 10 character tax number
                    // and during a lookup.
                    FeketeGomb(szava("Ok"), okenabled, 150 , 50){ok_Click()}
                    FeketeGomb(szava("Mégsem"), true, 150 , 50){megsem_Click()}
                }
                // Drawn last inside the dialog box, so the spinner layer covers the fields and
                // buttons until the lookup result arrives.
                if (keres) {
                    Box(modifier = Modifier.fillMaxSize().background(Color(0x7f000000)).nemvillanokatt(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
}
